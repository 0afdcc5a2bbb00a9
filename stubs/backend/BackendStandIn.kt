/*
 * Stand-in for the app's own backend (BuildConfig.TELNOTRO_BASE_URL), which can't be had on this
 * machine. A small in-memory HTTP server on the JDK's com.sun.net.httpserver, listening on
 * 127.0.0.1 at the port of the system property `telnotro.base.url` (surefire picks a free one).
 * It serves only the calls the app's clients make (network/, the offline workers, RemoteControl,
 * CrashReports, the profile and auto-top-up callers), written from those clients: the same
 * methods, paths, JSON keys (blank "" keys included, as the clients send and read them),
 * `Authorization: Bearer` for a signed-in user, `X-Device-Token` for a registered phone and
 * `{"detail": …}` on errors. It does the real work on its own state — users, sessions, one-time
 * codes (random, printed), devices, offers, smart offers, switching rules, fallback chains with
 * versions, payments and the transaction rows built from them, execution orders and states,
 * auto top-up sessions, remote commands, crash records — so what one call writes the next reads.
 * The token wallet and subscriptions are a billing check: no credits, no plan, no valid promo
 * code and nothing paid unless a test's own hook call (creditTokens, fundWallet, addPromoCode,
 * addVerifiedPayment) puts it there. Compiled with the tests only, never with the app.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend stand-in and its test hooks. Every test that reaches the backend calls [start]
 * (idempotent) and [reset] (clears all state) first; the hooks below seed or read the state.
 */
object BackendStandIn {
    private const val SERVER_KEY = "stubs.backend.server"
    private const val OWNER_KEY = "stubs.backend.owner"

    /** Identity of this copy of the class (Robolectric may load one copy per sandbox). */
    private val owner = Any()

    internal val lock = Any()

    @Volatile
    internal var state = StandInState()
        private set

    private val routes: List<Route> = AuthRoutes.routes + OfferRoutes.routes + MoneyRoutes.routes + DeviceRoutes.routes

    /** The base URL the app reads (`telnotro.base.url`). */
    val baseUrl: String
        get() = System.getProperty("telnotro.base.url")
            ?: error("telnotro.base.url is not set; the build sets it for every test run")

    /**
     * Starts the server on 127.0.0.1 at the port of `telnotro.base.url`, once per JVM. The server
     * is kept in the system properties, so a second copy of this class (another Robolectric
     * sandbox) takes it over with its own routes instead of binding the port twice.
     */
    fun start() {
        synchronized(System.getProperties()) {
            val props = System.getProperties()
            var server = props[SERVER_KEY] as HttpServer?
            if (server != null && props[OWNER_KEY] === owner) return
            if (server == null) {
                val port = URI(baseUrl).port
                server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
                server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
                server.start()
                props[SERVER_KEY] = server
            } else {
                server.removeContext("/")
            }
            server.createContext("/") { ex -> serve(ex) }
            props[OWNER_KEY] = owner
        }
    }

    /** Clears every user, session, code, offer, payment and record. */
    fun reset() {
        synchronized(lock) { state = StandInState() }
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val uri = ex.requestURI
            val path = uri.rawPath.trimEnd('/').ifEmpty { "/" }
            val query = parseQuery(uri.rawQuery)
            val text = ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val method = ex.requestMethod.uppercase()
            val matches = routes.filter { it.pattern.matches(path) }
            val route = matches.firstOrNull { it.method == method }
            if (route == null) {
                Reply(if (matches.isEmpty()) 404 else 405, detail(if (matches.isEmpty()) "Not found." else "Method not allowed."))
            } else {
                val params = route.pattern.matchEntire(path)!!.groupValues.drop(1)
                    .map { URLDecoder.decode(it, "UTF-8") }
                val call = Call(method, path, query, params, text,
                    ex.requestHeaders.getFirst("Authorization"), ex.requestHeaders.getFirst("X-Device-Token"))
                synchronized(lock) {
                    if (state.outage?.matches("$method $path") == true) throw Fail(503, "The service is unavailable.")
                    route.handle(state, call)
                }
            }
        } catch (f: Fail) {
            Reply(f.status, detail(f.message ?: "Request failed."))
        } catch (e: org.json.JSONException) {
            Reply(400, detail("Malformed JSON."))
        } catch (e: Exception) {
            Reply(500, detail("Server error: ${e.message}"))
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun detail(text: String) = JSONObject().put("detail", text).toString()

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotBlank() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    // ───── Test hooks ─────

    /** The last one-time code issued for [key]: an email (sign-up, reset) or a registration id (phone). */
    fun codeFor(key: String): String? = synchronized(lock) { state.codes[key.trim().lowercase()]?.code }

    /** Answers 503 to every request whose "METHOD path" matches [requests] (null: none) until [reset]. */
    fun failRequests(requests: Regex?) {
        synchronized(lock) { state.outage = requests }
    }

    /** Seeds a signed-up account; returns its user id. */
    fun seedUser(email: String, password: String, firstName: String = "", lastName: String = "", phone: String = ""): String =
        synchronized(lock) { state.addUser(email, password, firstName, lastName, phone).id }

    /** A fresh session token for an existing account (as `/auth/login` would give). */
    fun sessionFor(email: String): String = synchronized(lock) { state.newSession(state.userByEmail(email)!!) }

    /** A fresh device token for an existing account (as `/devices/register` would give). */
    fun deviceTokenFor(email: String): String = synchronized(lock) { state.newDevice(state.userByEmail(email)!!).token }

    /** Adds [credits] tokens to the account's wallet. */
    fun creditTokens(email: String, credits: Int) {
        synchronized(lock) { state.userByEmail(email)!!.credits += credits }
    }

    /** Puts [amount] paid money on the account, which `/tokens/activate` may spend on a plan. */
    fun fundWallet(email: String, amount: Int) {
        synchronized(lock) { state.userByEmail(email)!!.funds += amount }
    }

    /** Makes [code] a valid promo code worth [days] days of the daily plan. */
    fun addPromoCode(code: String, days: Int) {
        synchronized(lock) { state.promoCodes[code.trim().uppercase()] = days }
    }

    /** Records a verified token payment that `/payments/verified/token` may match. */
    fun addVerifiedPayment(providerCode: String, amount: Int) {
        synchronized(lock) { state.verifiedPayments[providerCode.trim().uppercase()] = amount }
    }

    /** Seeds one offer (wire keys, "" = id) on the account; returns its id. */
    fun seedOffer(email: String, name: String, price: Int, code: String, product: String = "Data", commission: Double = 0.0): String =
        synchronized(lock) {
            val user = state.userByEmail(email)!!
            val id = java.util.UUID.randomUUID().toString()
            user.offers[id] = JSONObject().put("", id).put("code", code).put("name", name).put("price", price)
                .put("product", product).put("validity", "1 day").put("buy_rule", "Manual").put("active", true)
                .put("commission", commission).put("status", "Available").put("dialing_sim", 1)
            id
        }

    /** Adds a Smart Offer to the master catalogue every account sees; returns its master id. */
    fun seedSmartOffer(code: String, name: String, product: String, defaultPrice: Int, validity: String = "1 day",
                       buyRule: String = "Manual", ussdPattern: String? = null, routeConfig: JSONObject? = null): String =
        synchronized(lock) {
            val id = java.util.UUID.randomUUID().toString()
            state.smartOffers[id] = JSONObject().put("master_offer_id", id).put("code", code).put("name", name)
                .put("product", product).put("default_price", defaultPrice).put("validity", validity)
                .put("buy_rule", buyRule).apply {
                    ussdPattern?.let { put("ussd_pattern", it) }
                    routeConfig?.let { put("route_config", it) }
                }
            id
        }

    /** Queues a remote command for the phone holding [deviceToken]; returns the command id. */
    fun queueCommand(deviceToken: String, type: String, params: JSONObject = JSONObject()): String =
        synchronized(lock) { state.queueCommand(deviceToken, type, params) }

    /** A remote command as the stand-in holds it: id, type, params, status, result, error. */
    fun command(id: String): JSONObject? = synchronized(lock) { state.commands.firstOrNull { it.optString("id") == id }?.let { JSONObject(it.toString()) } }

    /** Payment bodies posted to `/device/payments`, oldest first. */
    fun payments(): List<JSONObject> = copies { it.payments }

    /** Bodies posted to `/execution/state-by-code` and `/execution/state`, oldest first. */
    fun executionStates(): List<JSONObject> = copies { it.executionStates }

    /** Heartbeats posted to `/remote/device/heartbeat`. */
    fun heartbeats(): List<JSONObject> = copies { it.heartbeats }

    /** Bodies posted to `/diagnostics/crash`. */
    fun crashes(): List<JSONObject> = copies { it.crashes }

    /** Items posted to `/live/transaction-details`, by transaction code. */
    fun transactionDetails(code: String): JSONObject? = synchronized(lock) { state.details[code]?.let { JSONObject(it.toString()) } }

    /** The account's transaction rows, as `/live/transactions` serves them (deleted rows left out). */
    fun transactions(email: String): List<JSONObject> = synchronized(lock) {
        state.userByEmail(email)!!.transactions.map { JSONObject(it.toString()) }
    }

    private fun copies(pick: (StandInState) -> List<JSONObject>): List<JSONObject> =
        synchronized(lock) { pick(state).map { JSONObject(it.toString()) } }
}

/** One request as a route sees it. */
internal class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val params: List<String>,
    val text: String,
    private val authorization: String?,
    private val deviceHeader: String?,
) {
    val body: JSONObject by lazy { if (text.isBlank()) JSONObject() else JSONObject(text) }

    private val bearer: String? get() =
        authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotBlank() }

    /** The signed-in user of `Authorization: Bearer <session>`; 401 otherwise. */
    fun user(s: StandInState): User =
        bearer?.let { s.sessions[it] } ?: throw Fail(401, "Your session has expired. Please sign in again.")

    /** The session token itself, if any. */
    fun sessionToken(): String? = bearer

    /** The phone of `X-Device-Token` (or a device token sent as Bearer); 401 otherwise. */
    fun device(s: StandInState): Device =
        (deviceHeader?.takeIf { it.isNotBlank() } ?: bearer)?.let { s.devices[it] }
            ?: throw Fail(401, "This phone is not registered.")

    /** The account behind a session, or else behind a device token. */
    fun account(s: StandInState): User =
        bearer?.let { s.sessions[it] } ?: (deviceHeader?.takeIf { it.isNotBlank() } ?: bearer)?.let { s.devices[it]?.user }
            ?: throw Fail(401, "Your session has expired. Please sign in again.")

    fun str(key: String): String = if (body.isNull(key)) "" else body.optString(key).trim()
}

internal class Reply(val status: Int, val body: String)

internal fun ok(json: Any = JSONObject()): Reply = Reply(200, json.toString())

/** A request the stand-in refuses: answered as `{"detail": message}` with [status]. */
internal class Fail(val status: Int, message: String) : RuntimeException(message)

internal class Route(val method: String, path: String, val handle: (StandInState, Call) -> Reply) {
    /** `{x}` in [path] matches one path segment. */
    val pattern = Regex(path.replace(Regex("\\{[a-z_]+\\}"), "([^/]+)"))
}

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
internal fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

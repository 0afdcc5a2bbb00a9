/*
 * State of the backend stand-in (see BackendStandIn.kt): accounts, sessions, one-time codes,
 * devices and everything they own, kept in memory and cleared by BackendStandIn.reset().
 * Rows the clients read are held as JSON objects under the keys the clients use.
 */
package stubs.backend

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal class User(
    val id: String,
    var email: String,
    var password: String,
    var firstName: String,
    var lastName: String,
    var phone: String,
) {
    var credits = 0
    /** Money paid in that `/tokens/activate` may spend; only a test hook adds it. */
    var funds = 0
    var dailyUntil = 0L
    var monthlyUntil = 0L
    val usedPromos = mutableSetOf<String>()
    val offers = LinkedHashMap<String, JSONObject>()
    val rules = LinkedHashMap<String, JSONObject>()
    var chain: List<String> = emptyList()
    /** Primary offer id -> {items, version, config_id, updated_at_ms}. */
    val fallbacks = HashMap<String, JSONObject>()
    /** Transaction rows, newest first, in the `/live/transactions` shape. */
    val transactions = mutableListOf<JSONObject>()
    val orders = mutableListOf<JSONObject>()
    val usage = mutableListOf<JSONObject>()
    var autoTopup = false
    val topups = mutableListOf<JSONObject>()
    val airtime = LinkedHashMap<String, JSONObject>()

    fun me(): JSONObject = JSONObject().put("", id).put("email", email).put("phone", phone)
        .put("first_name", firstName).put("last_name", lastName)

    fun dailyActive(now: Long = System.currentTimeMillis()) = dailyUntil > now
    fun monthlyActive(now: Long = System.currentTimeMillis()) = monthlyUntil > now

    fun wallet(): JSONObject = JSONObject()
        .put("daily_active", dailyActive())
        .put("daily_expires_at", if (dailyActive()) iso(dailyUntil) else JSONObject.NULL)
        .put("monthly_active", monthlyActive())
        .put("monthly_expires_at", if (monthlyActive()) iso(monthlyUntil) else JSONObject.NULL)
        .put("credit_balance", credits)
        .put("reserved_credits", 0)
        .put("available_credits", credits)
}

internal class Device(val token: String, val user: User) {
    /** The last heartbeat this phone posted. */
    var lastHeartbeat: JSONObject? = null
}

/** A one-time code and what it was issued for. */
internal class Code(val code: String, val purpose: String, val extra: JSONObject)

internal class StandInState {
    val users = mutableListOf<User>()
    val sessions = HashMap<String, User>()
    val devices = HashMap<String, Device>()
    /** Lower-cased email or registration id -> last code issued. */
    val codes = HashMap<String, Code>()
    val promoCodes = HashMap<String, Int>()
    val verifiedPayments = HashMap<String, Int>()
    val routedPayments = HashMap<String, JSONObject>()
    val smartOffers = LinkedHashMap<String, JSONObject>()
    val payments = mutableListOf<JSONObject>()
    val executionStates = mutableListOf<JSONObject>()
    val heartbeats = mutableListOf<JSONObject>()
    val crashes = mutableListOf<JSONObject>()
    val commands = mutableListOf<JSONObject>()
    /** Transaction code -> the last details item uploaded for it. */
    val details = HashMap<String, JSONObject>()
    /** Requests ("METHOD path") answered 503, as a server in trouble does; none when null. */
    var outage: Regex? = null

    fun userByEmail(email: String): User? = users.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun addUser(email: String, password: String, firstName: String, lastName: String, phone: String): User {
        if (userByEmail(email) != null) throw Fail(409, "An account with this email already exists.")
        return User(UUID.randomUUID().toString(), email.trim().lowercase(), password, firstName, lastName, phone).also { users += it }
    }

    fun newSession(user: User): String = token().also { sessions[it] = user }

    fun newDevice(user: User): Device =
        Device(token(), user).also { devices[it.token] = it }

    /** Issues a random six-digit code for [key] and prints it, as a mail or SMS would carry it. */
    fun issueCode(key: String, purpose: String, extra: JSONObject = JSONObject()): String {
        val code = (100000 + random.nextInt(900000)).toString()
        codes[key.trim().lowercase()] = Code(code, purpose, extra)
        println("[backend stand-in] one-time code for $key ($purpose): $code")
        return code
    }

    /** Consumes the code for [key] when it matches; 400 otherwise. */
    fun takeCode(key: String, purpose: String, given: String): Code {
        val k = key.trim().lowercase()
        val c = codes[k]
        if (c == null || c.purpose != purpose || c.code != given.trim()) throw Fail(400, "The code is wrong or has expired.")
        codes.remove(k)
        return c
    }

    fun queueCommand(deviceToken: String, type: String, params: JSONObject): String {
        if (devices[deviceToken] == null) error("No such device token")
        val id = UUID.randomUUID().toString()
        commands += JSONObject().put("id", id).put("device", deviceToken).put("type", type)
            .put("params", params).put("status", "QUEUED")
        return id
    }

    private fun token(): String = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private val random = SecureRandom()
}

/** ISO 8601 UTC in whole seconds, e.g. `2026-06-25T12:56:00Z`. */
internal fun iso(millis: Long): String = Instant.ofEpochSecond(millis / 1000).toString()

/** Epoch millis of an ISO 8601 instant, or null. */
internal fun millisOf(text: String?): Long? = runCatching { Instant.parse(text!!.trim()).toEpochMilli() }.getOrNull()

internal fun JSONObject.copy(): JSONObject = JSONObject(toString())

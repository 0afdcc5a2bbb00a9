/*
 * Wraps blocking calls to the auto-topup endpoints. User-side methods read or change the
 * Auto-Topup page and parse each reply into a TopupPage. Device-side methods list ready session
 * ids and claim a session's delivery details. Every request goes through call, which attaches the
 * optional bearer and device-token headers and sends a JSON body on non-GET methods. call turns
 * unsuccessful responses into IllegalStateException. Nothing switches dispatchers, so each method
 * blocks its calling thread until execute returns.
 */
package com.telnotro.app.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Blocking client for the auto-topup endpoints.
 * Sends `sessionToken` and `deviceToken` as headers when they are set.
 */
class AutoTopupClient(
    private val baseUrl: String,
    private val sessionToken: String? = null,
    private val deviceToken: String? = null,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * No charset is declared here, unlike the airtime client's media type.
     */
    private val json = "application/json".toMediaType()

    /**
     * On success it returns the body text, or an empty string when there is no body. On failure it
     * prefers the server's "detail" field.
     */
    private fun call(method: String, path: String, body: JSONObject? = null): String {
        val req = Request.Builder().url(baseUrl.trimEnd('/') + path)
        sessionToken?.let { req.header("Authorization", "Bearer $it") }
        deviceToken?.let { req.header("X-Device-Token", it) }
        // OkHttp rejects a request body on GET, so GET sends none. Other methods send the given
        // object, or {} when body is null, as cancel does.
        req.method(method, if (method == "GET") null
            else (body ?: JSONObject()).toString().toRequestBody(json))
        client.newCall(req.build()).execute().use { res ->
            val text = res.body?.string() ?: ""
            if (!res.isSuccessful) {
                // A non-JSON error body makes parsing throw, which gives null. A blank detail is
                // also mapped to null, so both cases fall through to the generic message.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                throw IllegalStateException(detail?.ifBlank { null }
                    ?: "Could not complete this. Please try again.")
            }
            // Returning from inside use still closes the response.
            return text
        }
    }

    // --- user ---
    // The Auto-Topup page as raw JSON.
    fun pageRaw(): String = call("GET", "/auto-topup")
    fun page(): TopupPage = TopupPage.parse(pageRaw())

    /** Turn Auto-Topup on/off. Returns the refreshed page. */
    fun setEnabled(on: Boolean): TopupPage =
        TopupPage.parse(call("PUT", "/auto-topup/settings", JSONObject().put("enabled", on)))

    /** Pick an offer for a session. Returns the refreshed page. */
    fun chooseOffer(sessionId: String, offerId: String): TopupPage =
        TopupPage.parse(call("POST", "/auto-topup/$sessionId/offer",
            JSONObject().put("offer_id", offerId)))

    /** Cancel a session. */
    fun cancel(sessionId: String): TopupPage =
        TopupPage.parse(call("POST", "/auto-topup/$sessionId/cancel"))

    // --- device ---
    fun ready(): List<String> {
        // A reply without a "sessions" array yields an empty list instead of an error.
        val arr = JSONObject(call("GET", "/auto-topup-device/ready")).optJSONArray("sessions")
        return arr?.let { (0 until it.length()).map { i -> it.optString(i) } } ?: emptyList()
    }

    /**
     * Request errors and unparseable replies are swallowed here. Fields absent from a valid reply
     * become empty strings through optString rather than failing.
     */
    fun claim(sessionId: String): TopupDelivery? = runCatching {
        val o = JSONObject(call("POST", "/auto-topup-device/$sessionId/claim"))
        TopupDelivery(
            o.optString("session_id"), o.optString("transaction_code"),
            o.optString("phone"), o.optString("offer_id"),
        )
    }.getOrNull() // null on any failure
}

package com.telnotro.app.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * True when the API rejected the session token (HTTP 401).
 */
fun isSessionRejected(httpCode: Int) = httpCode == 401

/**
 * Client for the auth endpoints.
 */
class AuthClient(private val baseUrl: String) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private suspend fun post(path: String, body: JSONObject, token: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .post(body.toString().toRequestBody(jsonType))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        try {
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val msg = runCatching { JSONObject(raw).optString("detail") }.getOrDefault(raw)
                    error(msg.ifBlank { "Something went wrong. Please try again." })
                }
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            }
        } catch (e: IOException) {
            error("Cannot connect right now. Check your internet connection and try again.")
        }
    }

    /** Requests an OTP for [email]. */
    suspend fun requestOtp(email: String) { post("/auth/request-otp", JSONObject().put("email", email)) }

    /**
     * Requests a registration OTP for [email], sending [phone], [firstName] and [lastName] along with it.
     */
    suspend fun requestRegistrationOtp(email: String, phone: String, firstName: String, lastName: String) {
        post("/auth/request-otp", JSONObject().put("email", email).put("phone", phone).put("first_name", firstName).put("last_name", lastName))
    }

    /**
     * Requests a password-reset OTP for [email].
     */
    suspend fun forgotRequestOtp(email: String) { post("/auth/forgot-request-otp", JSONObject().put("email", email)) }

    /**
     * Sets a new password for [email] using the received [otp]. Returns normally on success.
     */
    suspend fun resetPassword(email: String, otp: String, newPassword: String) {
        post("/auth/reset-password", JSONObject().put("email", email).put("", otp).put("new_password", newPassword))
    }

    /** Requests an OTP for both [email] and [phone]. */
    suspend fun requestOtp(email: String, phone: String) { post("/auth/request-otp", JSONObject().put("email", email).put("phone", phone)) }

    /** Verifies the email OTP and returns the signed-in account. */
    suspend fun verifyOtp(email: String, otp: String, password: String): AuthResult =
        parseResult(post("/auth/verify-otp", JSONObject().put("email", email).put("", otp).put("password", password)))

    /** Final registration step: verifies the OTP, sends the account details and returns the signed-in account. */
    suspend fun completeRegistration(email: String, otp: String, password: String, firstName: String, lastName: String, phone: String): AuthResult =
        parseResult(post("/auth/verify-otp", JSONObject()
            .put("email", email).put("", otp).put("password", password)
            .put("first_name", firstName).put("last_name", lastName).put("phone", phone)))

    /** Requests an OTP for [phone] under [registrationId]. */
    suspend fun requestPhoneOtp(registrationId: String, phone: String) {
        post("/auth/request-phone-otp", JSONObject().put("registration_id", registrationId).put("phone", phone))
    }

    /** Confirms the phone OTP and returns the signed-in account. */
    suspend fun verifyPhoneOtp(registrationId: String, otp: String): AuthResult =
        parseResult(post("/auth/verify-phone-otp", JSONObject().put("registration_id", registrationId).put("", otp)))

    suspend fun login(email: String, password: String): AuthResult =
        parseResult(post("/auth/login", JSONObject().put("email", email).put("password", password)))

    /**
     * @throws SessionRejectedException only when the server's status code says the session is rejected.
     * Any other failure -- network error, unsuccessful response, malformed response -- throws
     * an ordinary exception.
     */
    suspend fun me(token: String): AuthUser = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(baseUrl.trimEnd('/') + "/auth/me")
            .header("Authorization", "Bearer $token").get().build()
        try {
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (isSessionRejected(resp.code)) throw SessionRejectedException("Your session has expired. Please sign in again.")
                if (!resp.isSuccessful) error("Temporary problem; you stay signed in")
                val o = JSONObject(raw)
                AuthUser(o.getString(""), o.getString("email"))
            }
        } catch (e: IOException) {
            error("Cannot connect right now")
        }
    }

    /** Best-effort sign-out: tells the server to discard this token; any failure is ignored. */
    suspend fun logout(token: String) {
        runCatching {
            withContext(Dispatchers.IO) {
                val req = Request.Builder().url(baseUrl.trimEnd('/') + "/auth/logout")
                    .post(JSONObject().toString().toRequestBody(jsonType))
                    .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
                    .build()
                http.newCall(req).execute().close()
            }
        }
    }

    private fun parseResult(r: JSONObject): AuthResult {
        val u = r.optJSONObject("user") ?: error("Unexpected response. Please try again.")
        val token = r.optString("token", "")
        if (token.isBlank()) error("Unexpected response. Please try again.")
        return AuthResult(AuthUser(u.getString(""), u.getString("email")), token)
    }
}

/*
 * Talks to the token wallet HTTP API using blocking OkHttp calls. Each call sends the session
 * token as a Bearer header to a path appended to baseUrl, after trailing slashes are removed.
 * fetch and activate parse the same wallet JSON into a TokenWalletSnapshot and, when a Context was
 * given, store available_credits in LocalStore. When its request or parsing fails, fetch rebuilds
 * a snapshot from the cached values through offlineSnapshot. redeemPromo returns the granted days
 * and turns failures into messages via promoError. Because execute blocks, callers must stay off
 * the main thread.
 */
package com.telnotro.app.network

import android.content.Context
import com.telnotro.app.data.LocalStore
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Without a context nothing is cached, and a failed fetch falls back to zero credits and no active
 * plan.
 */
class TokenWalletClient(
    private val baseUrl: String,
    private val sessionToken: String,
    private val context: Context? = null,
) {
    /**
     * Each instance builds its own client, so connection pools are not shared between instances.
     */
    private val client = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun fetch(): TokenWalletSnapshot {
        val store = context?.let { LocalStore(it) }
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/tokens/wallet")
            .header("Authorization", "Bearer $sessionToken")
            .get()
            .build()

        // Catches a non-2xx status, network errors and missing or mistyped JSON keys, and returns
        // the offline snapshot instead of throwing.
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Could not load token wallet. Please try again.")
                }
                val json = JSONObject(response.body?.string().orEmpty())
                val available = json.getInt("available_credits")
                // Keep the offline cache in sync.
                store?.saveTokenBalance(available)
                TokenWalletSnapshot(
                    dailyActive = json.getBoolean("daily_active"),
                    dailyExpiresAt = if (json.isNull("daily_expires_at")) null else json.getString("daily_expires_at"),
                    monthlyActive = json.getBoolean("monthly_active"),
                    monthlyExpiresAt = if (json.isNull("monthly_expires_at")) null else json.getString("monthly_expires_at"),
                    creditBalance = json.getInt("credit_balance"),
                    reservedCredits = json.getInt("reserved_credits"),
                    availableCredits = available,
                )
            }
        }.getOrElse {
            // With no context this gives balance 0, dailyActive false and no expiry; a cached
            // active flag with a null expiry still gives dailyActive false.
            offlineSnapshot(
                balance = store?.loadTokenBalance() ?: 0,
                subscriptionActive = store?.cachedDailyActive() ?: false,
                subscriptionExpiry = store?.cachedExpiry(),
            )
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun redeemPromo(code: String): Int {
        val body = JSONObject().put("code", code).toString()
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/tokens/promo")
            .header("Authorization", "Bearer $sessionToken")
            .post(body.toRequestBody(jsonMediaType))
            .build()
        // Connection failures are rethrown as IllegalStateException with a message meant for the
        // user.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw IllegalStateException("No connection. Try again when you are online.")
        }
        response.use {
            // The body is read before the status check so an error response can be passed to
            // promoError.
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                throw IllegalStateException(promoError(it.code, text))
            }
            // A body of {"days":7} returns 7; a missing, non-numeric or unparsable value returns
            // 0.
            return runCatching { JSONObject(text).getInt("days") }.getOrDefault(0)
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun activate(planId: String, planName: String, amount: Int): TokenWalletSnapshot {
        val store = context?.let { LocalStore(it) }
        val body = JSONObject().apply {
            put("plan", planId)
            put("plan_name", planName)
            put("amount", amount)
        }.toString()
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/tokens/activate")
            .header("Authorization", "Bearer $sessionToken")
            .post(body.toRequestBody(jsonMediaType))
            .build()
        // Unlike fetch, this has no offline fallback: network, status and JSON errors all reach
        // the caller.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Activation failed. Please try again.")
            }
            val json = JSONObject(response.body?.string().orEmpty())
            val available = json.getInt("available_credits")
            // The cache is written once available_credits parses, even if a later key then fails.
            store?.saveTokenBalance(available)
            return TokenWalletSnapshot(
                dailyActive = json.getBoolean("daily_active"),
                dailyExpiresAt = if (json.isNull("daily_expires_at")) null else json.getString("daily_expires_at"),
                monthlyActive = json.getBoolean("monthly_active"),
                monthlyExpiresAt = if (json.isNull("monthly_expires_at")) null else json.getString("monthly_expires_at"),
                creditBalance = json.getInt("credit_balance"),
                reservedCredits = json.getInt("reserved_credits"),
                availableCredits = available,
            )
        }
    }
}

/**
 * Maps a /tokens/promo failure to a message: the API's non-blank `detail`
 * for a 400 or 409, otherwise a generic retry message.
 */
fun promoError(status: Int, body: String): String {
    // A missing detail and a body that is not JSON both yield an empty string.
    val fromApi = runCatching { JSONObject(body).optString("detail") }.getOrDefault("")
    return when {
        // A 409 with {"detail":"Code expired"} returns that text; a 500, or a 400 with a blank
        // detail, returns the generic message.
        status == 409 && fromApi.isNotBlank() -> fromApi
        status == 400 && fromApi.isNotBlank() -> fromApi
        else -> "Could not redeem the promo code. Please try again."
    }
}

/**
 * Wallet view built from the values cached on this device, used when the
 * wallet cannot be loaded. Reservations are unknown offline and taken as 0.
 */
fun offlineSnapshot(
    balance: Int,
    subscriptionActive: Boolean,
    subscriptionExpiry: String?,
): TokenWalletSnapshot =
    TokenWalletSnapshot(
        dailyActive = subscriptionActive && subscriptionExpiry != null,
        dailyExpiresAt = subscriptionExpiry,
        monthlyActive = false,
        monthlyExpiresAt = null,
        creditBalance = balance,
        reservedCredits = 0,
        availableCredits = balance,
    )

package com.telnotro.app.network

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Smart Offers API.
 */
class SmartOffersClient(private val baseUrl: String, private val sessionToken: String) {
    private val client = OkHttpClient()
    private val json = "application/json".toMediaType()

    /** Why the last request failed, as customer-facing text. Null after a success
     *  and before any request has been made. */
    @Volatile
    var lastError: String? = null

    /** What the API said about the last successful request, e.g. that switching
     *  will be enabled later. Null when there is nothing to report. */
    @Volatile
    var lastNotice: String? = null
        private set

    fun available(): List<SmartOfferDto> {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/smart-offers")
            .header("Authorization", "Bearer $sessionToken")
            .get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("Could not load Smart Offers. Please try again.")
            val arr = JSONArray(resp.body?.string() ?: "")
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                SmartOfferDto(
                    masterOfferId = o.getString("master_offer_id"),
                    code = o.getString("code"),
                    name = o.getString("name"),
                    product = o.getString("product"),
                    defaultPrice = o.getInt("default_price"),
                    sellingPrice = o.getInt("selling_price"),
                    validity = o.getString("validity"),
                    buyRule = o.getString("buy_rule"),
                    downloaded = o.getBoolean("downloaded"),
                    ussdPattern = o.optString("ussd_pattern").takeIf { it.isNotBlank() && it != "null" },
                    routeConfig = o.optJSONObject("route_config"),
                )
            }
        }
    }

    fun download(masterOfferId: String, sellingPrice: Int): Boolean =
        requestPrice("POST", "/smart-offers/$masterOfferId/download", sellingPrice)

    /** Only the selling price is sent; auto_switch_enabled is not part of this request. */
    fun changePrice(masterOfferId: String, sellingPrice: Int): Boolean =
        requestPrice("PATCH", "/smart-offers/$masterOfferId/price", sellingPrice)

    fun sync(masterOfferId: String): Boolean {
        return try {
            val req = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/smart-offers/$masterOfferId/sync")
                .header("Authorization", "Bearer $sessionToken")
                .post("{}".toRequestBody(json)).build()
            client.newCall(req).execute().use { record(it) }
        } catch (e: IOException) {
            lastError = "Cannot connect right now. Check your internet connection."
            false
        }
    }

    /** Records the outcome of a request in [lastError] and [lastNotice]. */
    private fun record(resp: Response): Boolean =
        if (resp.isSuccessful) {
            lastError = null
            // The price the API actually saved, and whether switching waits for a match.
            val saved = runCatching { JSONObject(resp.body?.string() ?: "") }.getOrNull()
            lastNotice = if (saved?.optBoolean("waiting_for_switching") == true) {
                SamePrice.savedDisabledMessage(
                    saved.optString("selling_price").toIntOrNull() ?: 0,
                    saved.optString("same_price_as"),
                )
            } else {
                null
            }
            true
        } else {
            // Show the API's customer-facing detail, not raw JSON.
            val detail = runCatching { JSONObject(resp.body?.string() ?: "").optString("detail") }
                .getOrDefault("")
            lastError = detail.ifBlank { "The request could not be completed. Please try again." }
            false
        }

    private fun requestPrice(method: String, path: String, sellingPrice: Int): Boolean {
        val body = JSONObject().put("selling_price", sellingPrice).toString()
            .toRequestBody(json)
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .header("Authorization", "Bearer $sessionToken")
            .method(method, body).build()
        return try {
            client.newCall(req).execute().use { record(it) }
        } catch (e: IOException) {
            lastError = "Cannot connect right now. Check your internet connection."
            false
        }
    }
}

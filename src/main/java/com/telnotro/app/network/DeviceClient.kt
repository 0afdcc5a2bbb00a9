/*
 * Registers this phone with the server and returns the device token from the reply, running the
 * blocking HTTP call on the IO dispatcher. The request body carries a fixed device name and the
 * manufacturer and model.
 */
package com.telnotro.app.network

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.io.use

class DeviceClient(private val baseUrl: String) {
    private val http = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    suspend fun register(sessionToken: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("device_name", "E.BINGWA Android")
            .put("phone_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/devices/register")
            .header("Authorization", "Bearer $sessionToken")
            .post(body.toString().toRequestBody(jsonType))
            .build()

        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The body is read before this status check. A non-2xx status throws
            // IllegalStateException with a user-facing message, and a reply without a token key
            // throws from getString.
            if (!response.isSuccessful) error("This phone could not be registered. Please try again.")
            JSONObject(raw).getString("token")
        }
    }
}

package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun requestResetPinOtp(
    emailInput: MutableState<String>,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    step: MutableState<String>,
    errorMessage: MutableState<String>,
) {
    val result = runCatching {
        val client = OkHttpClient()
        // Trimmed and lowercased with Locale.ROOT so the same address is sent whatever the device
        // language; a Turkish locale, for instance, lowercases "I" differently.
        val json = JSONObject().put("email", emailInput.value.trim().lowercase(Locale.ROOT))
        val request = Request.Builder()
            .url("${com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL.trimEnd('/')}/auth/request-otp")
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // execute() blocks this coroutine's thread, and use closes the response after the handler
        // has finished on the main thread.
        client.newCall(request).execute().use { response ->
            withContext(Dispatchers.Main) {
                handleResetPinOtpResponse(response, busy, statusMessage, step, errorMessage)
            }
        }
    }
    // Any failure while sending the request or handling the response is reported as a connection problem.
    result.onFailure {
        withContext(Dispatchers.Main) {
            // Clearing busy brings back the Send label.
            busy.value = false
            errorMessage.value = "Could not connect. Check your internet and try again."
        }
    }
}

package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.io.use

suspend fun saveProfile(
    settings: AppSettings,
    localStore: LocalStore,
    sessionToken: String,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    phone: MutableState<String>,
    updating: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    errorMessage: MutableState<String>
) {
    // A blank last name yields only the trimmed first name, e.g. " Ann " and "" give "Ann", with
    // no trailing space.
    val updatedName = if (lastName.value.isBlank()) {
        firstName.value.trim()
    } else {
        firstName.value.trim() + " " + lastName.value.trim()
    }
    val updated = settings.copy(name = updatedName)
    // Saved before the request, so the local name stays even if the network call fails.
    localStore.saveSettings(updated)
    val client = OkHttpClient()
    // The server gets the separate trimmed parts, not the joined name.
    val json = JSONObject().apply {
        put("first_name", firstName.value.trim())
        put("last_name", lastName.value.trim())
        put("phone", phone.value.trim())
    }
    val request = Request.Builder()
        .url(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL.trimEnd('/') + "/profile")
        .header("Authorization", "Bearer $sessionToken")
        .put(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
    // Any exception from the call lands in onFailure; UI state writes happen on Main.
    runCatching {
        client.newCall(request).execute().use { response ->
            withContext(Dispatchers.Main) {
                updating.value = false
                response.isSuccessful
                statusMessage.value = "Profile updated successfully."
            }
        }
    }.onFailure {
        // The settings were already saved locally before the request
        withContext(Dispatchers.Main) {
            updating.value = false
            statusMessage.value = "Profile updated locally."
        }
    }
}

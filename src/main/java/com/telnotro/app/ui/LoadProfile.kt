package com.telnotro.app.ui

import android.content.Context
import com.telnotro.app.data.AccountProfile
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private suspend fun loadProfile(
    sessionToken: String?,
    fallbackSettings: AppSettings,
    localStore: LocalStore,
    context: Context,
    setEmail: (String) -> Unit,
    setPhone: (String) -> Unit,
    setFirstName: (String) -> Unit,
    setLastName: (String) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    val client = OkHttpClient()
    val request = Request.Builder()
        .url("${com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL.trimEnd('/')}/auth/me")
        .header("Authorization", "Bearer $sessionToken")
        .get()
        .build()
    // A network error or a malformed JSON body lands in onFailure, which shows the stored email
    // and owner name instead.
    runCatching {
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val json = JSONObject(response.body?.string().orEmpty())
                val email = AccountProfile.text(json, "email").ifBlank { AuthStore(context).load()?.email.orEmpty() }
                val phone = AccountProfile.text(json, "phone")
                val rawFirst = AccountProfile.text(json, "first_name")
                val rawLast = AccountProfile.text(json, "last_name")
                // Splits at the first space: owner name "Ann Mary Lee" gives "Ann" and "Mary Lee",
                // while "Ann" alone gives an empty last name.
                val first = rawFirst.ifBlank { fallbackSettings.ownerName.substringBefore(" ") }
                // Both name parts fall back to the stored owner name when the server has no first name
                val last = if (rawFirst.isBlank()) fallbackSettings.ownerName.substringAfter(" ", "") else rawLast
                // Only a server-supplied first name is written back, so fallback values never
                // overwrite stored settings.
                if (rawFirst.isNotBlank()) {
                    val updatedSettings = localStore.loadSettings().copy(ownerName = AccountProfile.fullName(rawFirst, rawLast))
                    localStore.saveSettings(updatedSettings)
                }
                // Every path calls the setters on the main thread.
                withContext(Dispatchers.Main) {
                    setEmail(email)
                    setPhone(phone)
                    setFirstName(first)
                    setLastName(last)
                    setLoading(false)
                }
            } else {
                withContext(Dispatchers.Main) {
                    setEmail(AuthStore(context).load()?.email.orEmpty())
                    setFirstName(fallbackSettings.ownerName.substringBefore(" "))
                    setLastName(fallbackSettings.ownerName.substringAfter(" ", ""))
                    setLoading(false)
                }
            }
        }
    }.onFailure {
        withContext(Dispatchers.Main) {
            setEmail(AuthStore(context).load()?.email.orEmpty())
            setFirstName(fallbackSettings.ownerName.substringBefore(" "))
            setLastName(fallbackSettings.ownerName.substringAfter(" ", ""))
            setLoading(false)
        }
    }
}

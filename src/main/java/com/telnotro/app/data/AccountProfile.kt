package com.telnotro.app.data

import android.content.Context
import com.telnotro.app.model.AppSettings
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AccountProfile {

    /** Read a JSON string field, treating `"null"`/`"null "` as empty. */
    fun text(json: JSONObject, key: String): String {
        // A missing key and a JSON null both give "". Otherwise optString would turn a JSON null
        // into the text "null".
        if (json.isNull(key)) return ""
        val v = json.optString(key, "").trim()
        return if (v.equals("null", ignoreCase = true)) "" else v
    }

    /**
     * ("Ann", "") gives "Ann", and (" ", "Lee") gives "Lee".
     */
    fun fullName(first: String, last: String): String =
        listOf(first, last).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * Fetches the account profile and adopts the server name. Never overwrites a
     * name with a blank; returns true only when the server supplied a name.
     */
    fun syncFromServer(context: Context, token: String): Boolean = runCatching {
        if (token.isBlank()) return@runCatching false
        val request = Request.Builder()
            .url("${com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL.trimEnd('/')}/auth/me")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // This blocks the calling thread. Any network or JSON failure is caught and gives false.
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@runCatching false
            val json = JSONObject(response.body?.string().orEmpty())
            val first = text(json, "first_name")
            // A blank first name leaves the stored name as it is. A last name alone is never
            // adopted.
            if (first.isBlank()) return@runCatching false // keep current value
            val store = LocalStore(context)
            val name = fullName(first, text(json, "last_name"))
            val current = store.loadSettings()
            // Saves only when the name actually changes.
            if (current.ownerName != name) {
                store.saveSettings(current.copy(ownerName = name))
            }
            true
        }
    }.getOrDefault(false)
}

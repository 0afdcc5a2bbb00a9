package com.telnotro.app.maintenance

import android.content.Context
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.LocalStore
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The crash log that [CrashGuard] writes on the device, sent to the server.
 *
 * The pure part ([unsent]) is what is asserted, so the phone does not send the
 * same records again on every run.
 */
object CrashReports {

    /**
     * Holds the epoch millis of the newest record the server accepted.
     */
    private const val SENT_UPTO = "crash_sent_upto"

    /** Created on first use. */
    private val client by lazy {
        // The 15 s limit covers the whole call, connect through reading the response.
        OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    }

    /** The crash log: [CrashGuard.install] is given this file to write, and [upload] reads it. */
    fun file(context: Context): File = File(context.filesDir, "crash.log")

    /** Records are written `"<epochMillis> <everything else>"`. */
    fun timeOf(record: String): Long = record.substringBefore(' ').toLongOrNull() ?: 0L

    /** The records newer than what has gone, oldest first. */
    fun unsent(lines: List<String>, sentUpto: Long): List<String> =
        lines
            .filter { it.isNotBlank() && timeOf(it) > sentUpto }
            .sortedBy { timeOf(it) }

    /**
     * Post what has not gone. True when there was nothing to send or the server
     * accepted it.
     *
     * Anything dropped here is recoverable — the file is still on the device, and
     * the next run finds it again, because the cursor only moves past what went.
     */
    fun upload(context: Context): Boolean {
        val store = LocalStore(context)
        // Without a token nothing is sent and the cursor stays put.
        val token = store.deviceToken()?.takeIf { it.isNotBlank() } ?: return false
        val file = file(context)
        val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
        // A missing or unparseable cursor is 0, so every record with a time is pending.
        val sentUpto = store.rawPref(SENT_UPTO)?.toLongOrNull() ?: 0L
        // Strictly newer than the cursor. A record with the cursor's exact millis, or one whose
        // time does not parse (read as 0), is never sent.
        val pending = unsent(lines, sentUpto)
        // Nothing new is a success as far as the caller is concerned.
        if (pending.isEmpty()) return true

        val body =
            JSONObject()
                .put("records", JSONArray(pending))
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("version_code", BuildConfig.VERSION_CODE)

        val sent = runCatching {
            val request =
                Request.Builder()
                    .url("${BuildConfig.TELNOTRO_BASE_URL.trimEnd('/')}/diagnostics/crash")
                    .header("X-Device-Token", token)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
            // A non-2xx reply or any thrown error counts as not sent.
            client.newCall(request).execute().use { response -> response.isSuccessful }
        }.getOrDefault(false)
        // Only advance past what the server confirmed it has.
        if (sent) {
            // Example: pending times 1,000 and 1,500 move the cursor to 1,500.
            store.setRawPref(SENT_UPTO, pending.maxOf { timeOf(it) }.toString())
        }
        return sent
    }
}

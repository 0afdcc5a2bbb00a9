package com.telnotro.app.transactions

import android.content.Context
import androidx.work.WorkManager
import com.telnotro.app.dashboard.AirtimeToday
import com.telnotro.app.data.ArchiveRow
import com.telnotro.app.data.LocalLedger
import com.telnotro.app.data.LocalStore
import com.telnotro.app.sms.parseIsoDate
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Day boundary helpers and the archive of cached transactions.
 *
 * All transactions are kept in the cached transactions and the ledger CSVs;
 * the day boundary only decides what shows in the "today" views.
 *
 * Robustness: the side-effecting paths are wrapped in runCatching, so this can
 * only ever be a no-op or a harmless client-side write. It cannot crash the app.
 */
object DailyRollover {

    /**
     * Keeps the rows stamped on the same day as [nowMs]. Rows without a
     * timestamp are kept as well.
     */
    fun <T> todayOnly(
        rows: List<T>,
        nowMs: Long,
        dayOf: (Long) -> String,
        atMs: (T) -> Long?,
    ): List<T> {
        val today = dayOf(nowMs)
        // Rows for which atMs gives null always pass; only a stamped row on a different day is
        // dropped.
        return rows.filter { row -> atMs(row)?.let { dayOf(it) == today } ?: true }
    }

    /** True when the day has turned over since [lastDay]. */
    fun dayChanged(lastDay: String?, today: String): Boolean =
        lastDay != today

    /** Milliseconds from [nowMs] until five seconds past the next EAT midnight. */
    fun millisToNextMidnight(nowMs: Long): Long {
        val cal = Calendar.getInstance(AirtimeToday.EAT)
        cal.timeInMillis = nowMs
        // Adding a day and then zeroing the time gives the following EAT midnight. For example,
        // 23:59:50 EAT gives 15_000 ms, and exactly 00:00:00 gives one day plus 5 s.
        cal.add(Calendar.DAY_OF_YEAR, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 5)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis - nowMs
    }

    /**
     * Copy every cached transaction into the archive CSVs. All statuses are
     * preserved and nothing is deleted from the cached list.
     */
    fun archiveCached(context: Context) {
        runCatching {
            val store = LocalStore(context)
            // A null or blank cache is read as an empty array. Malformed JSON throws, and
            // runCatching turns the whole archive into a no-op.
            val arr = JSONArray(store.cachedTransactionsJson().orEmpty().ifBlank { "[]" })
            val ledger = LocalLedger.of(context)

            // Entries that are not objects are skipped. A missing or unparseable received_at is
            // stamped with the current time, so that row is archived under today's date.
            val rows = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { row ->
                val at = parseIsoDate(row.optString("received_at"))?.time
                    ?: System.currentTimeMillis()
                // A JSON null becomes an empty field rather than the text optString would produce.
                fun s(k: String) = if (row.isNull(k)) "" else row.optString(k)
                ArchiveRow(
                    code = s("provider_code"),
                    day = ledger.dayOf(at),
                    atMs = at,
                    phone = s("customer_phone"),
                    offerName = s("offer_name"),
                    amount = row.optInt("amount"),
                    status = s("status").uppercase(),
                    response = s("ussd_response"),
                )
            }
            LocalLedger.archiveRows(context, rows)
        }
    }

    /** Cancels the unique daily rollover work, if any is enqueued. */
    fun schedule(context: Context) {
        runCatching {
            WorkManager.getInstance(context).cancelUniqueWork(
                "daily_rollover"
            )
        }
    }

    /** Performs no rollover; always returns false. */
    fun runIfNeeded(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean = false
}

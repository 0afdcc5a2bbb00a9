/*
 * Stand-in for the phone's SMS provider (`content://sms`), which Robolectric does not have. It keeps
 * the inbox in an in-memory SQLite table (`_id, address, body, date, type`), answers queries on
 * `content://sms` and `content://sms/inbox` with the caller's projection, selection and sort (the
 * app sorts with "date DESC" and "date DESC LIMIT 3"), inserts rows the way a delivered SMS lands
 * in the inbox, and notifies observers of `content://sms`. Tests register it with [register].
 */
package stubs.sms

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.robolectric.Robolectric

/** The `content://sms` inbox: real rows, real SQL over them. */
class SmsProviderStandIn : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // Only these six columns exist, so naming another provider column such as thread_id or
        // seen fails here, where the phone's provider has it.
        db.execSQL(
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, " +
                "date INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 1, read INTEGER NOT NULL DEFAULT 0)",
        )
        return true
    }

    /** `type = 1` (inbox) for `content://sms/inbox`, every row for `content://sms`. */
    private fun boxOf(uri: Uri): String? = when (uri.pathSegments.firstOrNull()) {
        // Paths other than inbox, such as sent, throw here, while the phone's provider answers
        // them.
        null -> null
        "inbox" -> "type = 1"
        else -> throw IllegalArgumentException("unknown SMS uri $uri")
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val where = listOfNotNull(boxOf(uri), selection?.takeIf { it.isNotBlank() }?.let { "($it)" })
            .joinToString(" AND ").ifBlank { null }
        return db.query("sms", projection, where, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        if (boxOf(uri) != null) row.put("type", 1)
        if (!row.containsKey("date")) row.put("date", System.currentTimeMillis())
        val id = db.insertOrThrow("sms", null, row)
        val inserted = ContentUris.withAppendedId(INBOX, id)
        context?.contentResolver?.notifyChange(inserted, null)
        return inserted
    }

    /**
     * Updates and deletes always throw here, where the phone's provider changes rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("the app never updates SMS rows")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("the app never deletes SMS rows")

    override fun getType(uri: Uri): String = "vnd.android-dir/sms"

    companion object {
        val INBOX: Uri = Uri.parse("content://sms/inbox")

        /** Registers a fresh, empty provider under the `sms` authority for this test. */
        fun register(): SmsProviderStandIn = Robolectric.setupContentProvider(SmsProviderStandIn::class.java, "sms")

        /** Puts one received SMS in the inbox, as the phone's SMS app does on delivery. */
        fun receive(context: Context, sender: String, body: String, dateMillis: Long = System.currentTimeMillis()): Uri =
            context.contentResolver.insert(
                INBOX,
                ContentValues().apply {
                    put("address", sender)
                    put("body", body)
                    put("date", dateMillis)
                },
            )!!
    }
}

/*
 * Stand-in for the phone's contacts provider (`com.android.contacts`), which Robolectric does not
 * have. It keeps raw contacts and their data rows in an in-memory SQLite database and answers only
 * what the app asks: inserts into `raw_contacts` and `data` (ContactSaver's batch, back references
 * included), `data/phones` and `data/emails` with each row's display name (Unmask), and
 * `phone_lookup/<number>` (ContactSaver's existence check, matched on the number's digits).
 * Tests register it with [register].
 */
package stubs.sms

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric

/** Contacts as raw contacts plus typed data rows, the shape ContactsContract describes. */
class ContactsProviderStandIn : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)")
        db.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, " +
                "mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT)",
        )
        for ((view, mime) in listOf("phones" to Phone.CONTENT_ITEM_TYPE, "emails" to Email.CONTENT_ITEM_TYPE)) {
            // display_name is the StructuredName row's data1 as stored, and every raw contact
            // stands alone, whereas the real provider joins raw contacts into aggregated contacts
            // and works out their display names itself.
            db.execSQL(
                "CREATE VIEW $view AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.data1 AS data1, " +
                    "d.data2 AS data2, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id " +
                    "AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}') AS display_name " +
                    "FROM data d WHERE d.mimetype = '$mime'",
            )
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val path = uri.pathSegments
        return when {
            path == listOf("data", "phones") -> db.query("phones", projection, selection, selectionArgs, null, null, sortOrder)
            path == listOf("data", "emails") -> db.query("emails", projection, selection, selectionArgs, null, null, sortOrder)
            path.size == 2 && path[0] == "phone_lookup" -> lookup(path[1], projection)
            else -> throw IllegalArgumentException("unsupported contacts uri $uri")
        }
    }

    /** Contacts whose phone number has the same digits as [number]. */
    private fun lookup(number: String, projection: Array<out String>?): Cursor {
        val wanted = number.filter { it.isDigit() }
        val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER)
        val out = MatrixCursor(columns)
        db.query("phones", arrayOf("raw_contact_id", "data1", "display_name"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                // A number matches only when its digits are exactly the same, so 0711… and
                // +254711… never match, whereas the real phone_lookup compares numbers loosely.
                if (wanted.isEmpty() || c.getString(1).orEmpty().filter { it.isDigit() } != wanted) continue
                out.addRow(
                    columns.map {
                        when (it) {
                            ContactsContract.PhoneLookup.DISPLAY_NAME -> c.getString(2)
                            ContactsContract.PhoneLookup.NUMBER -> c.getString(1)
                            // _ID here is the raw contact id, whereas the real PhoneLookup._ID is
                            // the id of the aggregated contact.
                            ContactsContract.PhoneLookup._ID -> c.getLong(0)
                            else -> null
                        }
                    },
                )
            }
        }
        return out
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = when (uri.pathSegments) {
            listOf("raw_contacts") -> "raw_contacts"
            listOf("data") -> "data"
            else -> throw IllegalArgumentException("unsupported contacts insert $uri")
        }
        val id = db.insertOrThrow(table, null, values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("the app never updates contacts")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("the app never deletes contacts")

    /**
     * Every URI gets null here, whereas the real provider reports MIME types for its URIs.
     */
    override fun getType(uri: Uri): String? = null

    /** Adds a contact named [name] with [phone], the way the Contacts app saves one. */
    fun add(name: String, phone: String) {
        val raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues()))
        insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put("raw_contact_id", raw); put("mimetype", StructuredName.CONTENT_ITEM_TYPE); put("data1", name)
        })
        insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put("raw_contact_id", raw); put("mimetype", Phone.CONTENT_ITEM_TYPE); put("data1", phone)
        })
    }

    /** Every saved (display name, number) pair. */
    fun phones(): List<Pair<String?, String?>> =
        query(Phone.CONTENT_URI, arrayOf("display_name", "data1"), null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) }
        }

    companion object {
        /** Registers a fresh, empty contacts provider for this test. */
        fun register(): ContactsProviderStandIn =
            Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
    }
}

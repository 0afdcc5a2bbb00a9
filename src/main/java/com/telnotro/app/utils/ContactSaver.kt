/*
 * Saves a customer's number to the device contacts only when the auto-save setting is on, both
 * contacts permissions are granted and the number has no "*" or "#". saveContact builds the
 * display name from ContactNames.build with the stored suffix, then holds a shared lock while
 * insertIfNew runs. insertIfNew looks up every number variant through PhoneLookup and, only if
 * none is found, inserts a raw contact, its name and its mobile number in one batch. syncAccount
 * chooses the account the raw contact belongs to.
 */
package com.telnotro.app.utils

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentProviderOperation
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import android.util.Log
import com.telnotro.app.data.LocalStore

/**
 * Saves customer numbers into the phone's contacts, under a Google account
 * when one exists, otherwise under the first account named like an e-mail address.
 */
object ContactSaver {

    /**
     * One lock for all callers, so the existence check and the insert behave as a single step
     * across threads.
     */
    private val lock = Any()

    /** Save [phone] using the smart name built from [name] + the saved suffix. */
    fun saveContact(context: Context, phone: String, name: String?) {
        val store = LocalStore(context)
        if (!store.loadSettings().autoSaveCustomers) return
        if (context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w("ContactSaver", "contacts permission not granted"); return
        }
        // Strings holding "*" or "#" are dial codes rather than numbers, so they are never stored.
        if (phone.isBlank() || phone.contains("*") || phone.contains("#")) return
        val suffix = store.loadContactSuffix()
        val fullName = ContactNames.build(name, suffix)
        // Serialized so concurrent calls cannot insert the same contact twice.
        synchronized(lock) { insertIfNew(context, phone, fullName) }
    }

    /** True if a contact with any variant of [phone] already exists. */
    private fun exists(context: Context, phone: String): Boolean {
        for (v in ContactNames.variants(phone)) {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(v)
            )
            // A thrown query or a null cursor both count as not found, so a failing lookup leads
            // to an insert.
            val found = runCatching {
                context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                    ?.use { it.moveToFirst() }
            }.getOrNull() == true
            if (found) return true
        }
        return false
    }

    private fun insertIfNew(context: Context, phone: String, fullName: String) {
        if (exists(context, phone)) return
        val (accountType, accountName) = syncAccount(context)
        val ops = ArrayList<ContentProviderOperation>()
        ops.add(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .build()
        )
        // Back reference 0 takes the id produced by the raw contact insert at index 0, so that
        // insert must stay first in the list.
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, fullName)
                .build()
        )
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build()
        )
        try {
            // A failed batch is only logged; the caller gets no signal that nothing was saved.
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        } catch (e: Throwable) {
            Log.w("ContactSaver", "contact not saved: ${e.message}")
        }
    }

    /** Prefer a Google account; fall back to the first account whose name looks like an e-mail address. */
    fun syncAccount(context: Context): Pair<String?, String?> {
        val mgr = AccountManager.get(context)

        // Any exception while reading accounts gives null and moves on to the fallback instead of
        // failing the save.
        val account = runCatching { mgr.getAccountsByType("com.google").firstOrNull() }.getOrNull()
            ?: runCatching { mgr.accounts.firstOrNull { it.name.contains("@") } }.getOrNull()

        // With no matching account both values are null, which leaves the raw contact unattached
        // to any account.
        return account?.type to account?.name
    }
}

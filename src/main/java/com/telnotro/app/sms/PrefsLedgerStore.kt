package com.telnotro.app.sms

import android.content.SharedPreferences

/** [LedgerStore] backed by SharedPreferences. Writes use `commit()`, so each
 *  change is on disk before the call returns. */
class PrefsLedgerStore(private val prefs: SharedPreferences) : LedgerStore {
  /**
   * Entries that are not Long are left out here, though contains() still reports them.
   */
  override fun all(): Map<String, Long> =
    @Suppress("UNCHECKED_CAST")
    (prefs.all.filterValues { it is Long } as Map<String, Long>)

  override fun put(key: String, atMillis: Long) =
    prefs.edit().putLong(key, atMillis).commit().let {}

  override fun contains(key: String): Boolean = prefs.contains(key)

  /**
   * All removals go into one editor and are written by a single commit.
   */
  override fun remove(keys: Collection<String>) {
    val editor = prefs.edit()
    keys.forEach { editor.remove(it) }
    editor.commit()
  }
}

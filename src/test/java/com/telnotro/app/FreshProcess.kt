/*
 * Robolectric lifecycle plugin that, before each test's application state is set up, resets
 * process-wide singletons and static state.
 */
package com.telnotro.app

import com.telnotro.app.data.LocalLedger
import com.telnotro.app.data.SqliteLocalDb
import com.telnotro.app.execution.Phone
import com.telnotro.app.transactions.TransactionCenterViewModel
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric runs every test in one JVM, where the app's process-wide state outlives the test that
 * made it. Before each test this clears what a new process starts without: the local database and
 * ledger singletons (opened on an earlier test's files), the Transaction Center's last rows, and
 * an accessibility service (with its order poller) that an earlier test left connected.
 * Registered in META-INF/services.
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Disconnecting first unbinds the service and its order poller, so nothing left running
        // from a previous test touches the stores reset below.
        Phone.disconnect()
        // Reflection opens the private field inst and nulls it with a null receiver. The next use
        // of SqliteLocalDb then opens a new instance on this test's files.
        SqliteLocalDb::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        // The LocalLedger object is the receiver, and its cached field is nulled the same way.
        LocalLedger::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(LocalLedger, null)
        TransactionCenterViewModel.lastRows = emptyList()
    }
}

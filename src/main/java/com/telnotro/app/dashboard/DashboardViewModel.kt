/*
 * Holds the dashboard screen state in one StateFlow and fills it from DashboardRepository on the
 * IO dispatcher, first from local data and then from a full load. refresh() lets only one load run
 * at a time through an atomic flag, and folds any calls made during a run into one extra pass.
 * refreshLocal() reads local data only while no load runs. refreshBalanceForSim() runs a USSD
 * balance check for one SIM, parses the reply with parseAirtimeBalance, and writes the amount to
 * LocalStore and into the summary, also reporting the outcome through a callback.
 */
package com.telnotro.app.dashboard

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.AirtimeUssdResult
import com.telnotro.app.execution.BalanceUssdExecutor
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.sim.SimLines
import com.telnotro.app.transactions.TransactionHidden

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The coroutines launched here run in viewModelScope, so they are cancelled when the ViewModel is
 * cleared.
 */
class DashboardViewModel(
    private val repository: DashboardRepository,
) : ViewModel() {

    /**
     * Each update builds a new copy from the current value, so fields not named in a copy keep
     * their previous values.
     */
    data class State(
        val loading: Boolean = false,
        val summary: DashboardSummary = DashboardSummary(),
        val recent: List<RecentTransaction> = emptyList(),
        val rawRows: List<LiveTransactionDto> = emptyList(),
        val error: String? = null,
        val balanceRefreshing: Boolean = false,
        val balanceError: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * True while a loadOnce pass is in flight; compareAndSet in refresh lets only one caller start
     * a pass.
     */
    private val running = AtomicBoolean(false)
    /**
     * Volatile so that the finally block on the IO thread sees a write made by a refresh call on
     * another thread.
     */
    @Volatile private var rerun = false

    /**
     * Fetch fresh data without emptying the screen. If a fetch is already in
     * flight, ask for one more pass after it finishes (coalesces rapid events).
     */
    fun refresh() {
        if (!running.compareAndSet(false, true)) {
            rerun = true
            return
        }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                loadOnce()
            } finally {
                // Cleared in finally so that a failing load still releases the flag; without this,
                // every later refresh would only set rerun and never start a pass.
                running.set(false)
                if (rerun) {
                    rerun = false
                    // This call sees running as false, so it starts a new pass and sets loading
                    // again.
                    refresh()
                }
            }
        }
    }

    /**
     * Show locally stored data. Once lists are on screen, only the counters
     * are taken from the local data.
     */
    private fun applyLocal() {
        // A thrown exception is swallowed by runCatching and leaves the state unchanged.
        runCatching { repository.loadDashboardData(true) }.onSuccess { data ->
            val prev = _state.value
            // True when neither list has been filled yet, for example before the first full load
            // finishes.
            val localOnly = prev.recent.isEmpty() && prev.rawRows.isEmpty()
            val summary = if (localOnly) {
                // Keeps the balance already on screen, so a balance from a USSD check or an
                // earlier load is not replaced by the local value.
                data.summary.copy(airtimeBalance = prev.summary.airtimeBalance)
            } else {
                // Lists already on screen stay as they are; only these five counters come from
                // local data, and the balance and other summary fields are kept.
                prev.summary.copy(
                    successfulTransactions = data.summary.successfulTransactions,
                    failedTransactions = data.summary.failedTransactions,
                    pendingTransactions = data.summary.pendingTransactions,
                    airtimeUsedToday = data.summary.airtimeUsedToday,
                    commissionToday = data.summary.commissionToday,
                )
            }
            _state.value = prev.copy(
                summary = summary,
                recent = if (localOnly) {
                    // Drops rows whose id or provider code is in the hidden key set; a null
                    // provider code is compared as an empty string.
                    data.recent.filterNot { it.id in TransactionHidden.hiddenKeys() || (it.providerCode ?: "") in TransactionHidden.hiddenKeys() }
                } else {
                    prev.recent
                },
                rawRows = if (localOnly) data.rows else prev.rawRows,
            )
        }
    }

    fun refreshLocal() {
        // Skipped while a full load runs, because that pass calls applyLocal itself and then
        // replaces its result.
        if (running.get()) return
        viewModelScope.launch(Dispatchers.IO) {
            // Checked again because a load may have started between the first check and this
            // coroutine running.
            if (!running.get()) applyLocal()
        }
    }

    private fun loadOnce() {
        applyLocal()
        val result = runCatching { repository.loadDashboardData() }
        result.onSuccess { data ->
            val cur = _state.value.summary.airtimeBalance
            val next = data.summary.airtimeBalance
            // Prefer the new positive balance, else keep the current one; 2026 never counts as a balance.
            val stableBalance = when {
                // With next 0 and cur 150 the balance stays 150; with next 120 it becomes 120;
                // when both are 0 or 2026 it becomes 0.
                next > 0 && next != 2026 -> next
                cur > 0 && cur != 2026 -> cur
                else -> 0
            }
            val mergedSummary = data.summary.copy(airtimeBalance = stableBalance)
            // loading and error go back to their defaults; a running balance check keeps its flag.
            _state.value = _state.value.copy(
                loading = false,
                error = null,
                summary = mergedSummary,
                recent = data.recent.filterNot { it.id in TransactionHidden.hiddenKeys() || (it.providerCode ?: "") in TransactionHidden.hiddenKeys() },
                rawRows = data.rows,
            )
        }
        // On failure the previous lists and summary stay on screen, and only loading is cleared.
        if (result.isFailure) {
            _state.value = _state.value.copy(loading = false, error = null)
        }
    }

    private fun summaryHasNoBalance(s: DashboardSummary): Boolean = s.airtimeBalance <= 0

    /**
     * Refresh the airtime balance by USSD for the SIM at [simSlot]. The
     * subscription ID is picked from the active SIM lines. Slot 1 saves to the
     * SIM 1 balance, any other slot to the SIM 2 balance.
     */
    fun refreshBalanceForSim(context: Context, simSlot: Int, onResult: (Boolean, String?) -> Unit) {
        // A second call while a check is running returns at once and never calls onResult.
        if (_state.value.balanceRefreshing) return
        _state.value = _state.value.copy(balanceRefreshing = true, balanceError = null)

        viewModelScope.launch(Dispatchers.IO) {
            val local = LocalStore(context.applicationContext)

            val subId = getSubscriptionIdForSim(context, simSlot)
            // A null subscription ID ends the check with onResult(false, null) and no message.
            if (subId == null) {
                _state.value = _state.value.copy(
                    balanceRefreshing = false,
                    balanceError = null,
                )
                onResult(false, null)
                return@launch
            }

            val executor = BalanceUssdExecutor(context)
            val result = executor.checkBalance(subId)
            // The flag is cleared as soon as the USSD call returns, before the reply is parsed.
            _state.value = _state.value.copy(balanceRefreshing = false)
            when (result) {
                is AirtimeUssdResult.Success -> {
                    val balance = parseBalance(result.response)
                    if (balance != null) {
                        if (simSlot == 1) local.saveSim1Balance(balance) else local.saveSim2Balance(balance)
                        // The same amount is also saved as the last balance and then shown in the
                        // summary.
                        local.saveLastBalance(balance)
                        val updated = _state.value.summary.copy(airtimeBalance = balance)
                        _state.value = _state.value.copy(summary = updated)
                        onResult(true, null)
                    } else {
                        // Takes the amount after Ksh or KES, e.g. "KES 2,030.50" gives 2030. A reply
                        // with no such amount saves nothing.
                        val fallbackBalance = Regex("""(?i)\b(?:ksh|kes)\.?\s*([0-9,]+)""").find(result.response)
                            ?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull()
                        if (fallbackBalance != null) {
                            if (simSlot == 1) local.saveSim1Balance(fallbackBalance) else local.saveSim2Balance(fallbackBalance)
                            local.saveLastBalance(fallbackBalance)
                            val updated = _state.value.summary.copy(airtimeBalance = fallbackBalance)
                            _state.value = _state.value.copy(summary = updated)
                            onResult(true, null)
                        } else {
                            onResult(false, "The balance reply had no amount. Try again")
                        }
                    }
                }
                is AirtimeUssdResult.Failure -> {
                    val safeMessage = "Could not check the balance. Try again"
                    // The raw failure message is stored under balance_last_error, while the caller
                    // gets only the fixed text.
                    local.setRawPref("balance_last_error", result.message)
                    _state.value = _state.value.copy(
                        balanceError = null,
                    )
                    onResult(false, safeMessage)
                }
            }
        }
    }

    /**
     * Returns what SimLines.pick chooses for the slot from the active lines, and null when it
     * returns null.
     */
    private fun getSubscriptionIdForSim(context: Context, simSlot: Int): Int? {
        val lines = SimLines.active(context)
        return SimLines.pick(lines, simSlot)
    }

    private fun parseBalance(response: String): Int? = parseAirtimeBalance(response)

}

/** Pulls the KES balance out of a USSD balance reply. */
internal fun parseAirtimeBalance(response: String): Int? {
    // Turns non-breaking and other Unicode spaces into plain spaces so that \s in the patterns
    // below matches them.
    val clean = response.replace(Regex("""[\u00A0\u1680\u2000-\u200B\u202F\u205F\u3000]"""), " ").trim()
    val patterns = listOf(
        Regex("""(?i)(?:ksh|kes|balance|bal)\.?\s*(?:is)?\s*([0-9,]+\.?[0-9]*)"""),
        Regex("""(?i)(?:ksh|kes)\s*([0-9,]+\.?[0-9]*)"""),
        Regex("""(?i)balance\s*[:=]?\s*([0-9,]+\.?[0-9]*)"""),
    )
    // Patterns are tried in order, and the first match that passes the range and prefix check is
    // returned.
    for (regex in patterns) {
        // Commas are removed, so "1,250.75" becomes 1250.75. A pattern with no match, or a number
        // that does not parse, moves on to the next pattern.
        val raw = regex.find(clean)?.groupValues?.get(1)?.replace(",", "") ?: continue
        val value = raw.toDoubleOrNull() ?: continue
        // Accepts values from 0 to 50,000 whose digits do not start with 202 or 203. For example,
        // "KES 150.40" returns 150, because toInt truncates.
        if (value in 0.0..50_000.0 && !(raw.startsWith("202") || raw.startsWith("203"))) return value.toInt()
    }
    // If no labelled pattern passes, the first number with exactly two decimals is used, with the
    // same range but no prefix check; "Bal left 75.50" gives 75.
    return Regex("""([0-9]+\.[0-9]{2})""").find(clean)?.groupValues?.get(1)?.toDoubleOrNull()
        ?.takeIf { it in 0.0..50_000.0 }?.toInt()
}

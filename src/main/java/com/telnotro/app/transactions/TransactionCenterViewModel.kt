/*
 * Holds the Transaction Center screen state in a StateFlow and updates it only through copy calls.
 * An AtomicBoolean lets one full refresh run at a time. A refresh that overlaps a running one
 * merges local rows at once and leaves a single queued rerun, which finishRefresh starts after
 * releasing the flag. The companion's lastRows keeps the last server list for every instance. The
 * two top-level functions are list transforms that both local merges apply, promotion first and
 * then addition.
 */
package com.telnotro.app.transactions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnotro.app.network.LiveTransactionClient
import com.telnotro.app.network.LiveTransactionDto
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives Transaction Center: holds the filter/date selection and refreshes the live transaction list,
 * first merging local rows and then replacing them with the full fetch.
 */
class TransactionCenterViewModel(
    private val client: LiveTransactionClient
) : ViewModel() {

    /**
     * Seeded from the shared cache, so a new view model shows the last server list before any
     * refresh finishes.
     */
    private val _state = MutableStateFlow(TransactionCenterState(rows = TransactionHidden.apply(lastRows)))
    val state: StateFlow<TransactionCenterState> = _state.asStateFlow()
    private val running = AtomicBoolean(false)
    /**
     * A boolean rather than a counter, so any number of overlapping refresh calls collapse into
     * one rerun.
     */
    @Volatile private var rerun = false

    fun selectFilter(filter: TransactionCenterFilter) {
        _state.value = _state.value.copy(selectedFilter = filter)
    }

    fun selectDate(range: TransactionDateRange?) {
        val s = _state.value
        // Dates are kept per filter: only the selected filter's entry is replaced, and a null
        // range is stored as an entry instead of removing it.
        _state.value = s.copy(dates = s.dates + (s.selectedFilter to range))
    }

    fun refresh() {
        if (!running.compareAndSet(false, true)) {
            // A refresh is already running: queue another one and merge local rows right away.
            rerun = true
            localPass()
            return
        }
        doRefresh()
    }

    private fun localPass() {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { client.fetchForCenter(network = false) } }
                .onSuccess { local ->
                    val current = _state.value.rows
                    // Promotion runs before addition so status changes on rows already shown are
                    // applied; the != check compares element by element and skips emitting an
                    // identical list.
                    val promoted = promoteLocalSuccess(current, local)
                    val merged = addNewLocal(promoted, local)
                    if (merged != current) {
                        _state.value = _state.value.copy(rows = TransactionHidden.apply(merged))
                    }
                }
        }
    }

    private fun finishRefresh() {
        // The flag is cleared before rerun is read so the replayed refresh can win compareAndSet
        // instead of queueing itself again.
        running.set(false)
        if (rerun) {
            rerun = false
            refresh()
        }
    }

    private fun doRefresh() {
        _state.value = _state.value.copy(rows = TransactionHidden.apply(_state.value.rows), loading = true, error = null)
        viewModelScope.launch {
            // With rows on screen, local rows are merged into them; with none, addNewLocal would
            // return the empty list unchanged, so local rows are shown directly.
            if (_state.value.rows.isNotEmpty()) {
                runCatching { withContext(Dispatchers.IO) { client.fetchForCenter(network = false) } }
                    .onSuccess { local ->
                        val promoted = promoteLocalSuccess(_state.value.rows, local)
                        _state.value = _state.value.copy(
                            rows = TransactionHidden.apply(addNewLocal(promoted, local))
                        )
                    }
            } else {
                runCatching { withContext(Dispatchers.IO) { client.fetchForCenter(network = false) } }
                    .onSuccess { local -> _state.value = _state.value.copy(rows = TransactionHidden.apply(local)) }
            }
            // The default call reaches the network; its result overwrites any merged local rows
            // and becomes the cached list.
            runCatching { withContext(Dispatchers.IO) { client.fetchForCenter() } }
                .onSuccess { server ->
                    lastRows = server
                    _state.value = _state.value.copy(rows = TransactionHidden.apply(server), loading = false, error = null)
                    finishRefresh()
                }
                .onFailure {
                    _state.value = _state.value.copy(loading = false, error = null)
                    // Both outcomes call finishRefresh, so the running flag is released and a
                    // queued rerun starts either way.
                    finishRefresh()
                }
        }
    }

    override fun onCleared() {
        super.onCleared()
    }

    companion object {
        /**
         * Process-wide and shared by all instances; written only after a successful server fetch.
         */
        @Volatile var lastRows: List<LiveTransactionDto> = emptyList()
    }
}

/**
 * Adds the local rows the shown list does not already hold, matched by id or by a
 * non-blank provider code, and returns the result newest first. An empty shown list is
 * returned unchanged.
 */
fun addNewLocal(
    shown: List<LiveTransactionDto>,
    local: List<LiveTransactionDto>
): List<LiveTransactionDto> {
    if (shown.isEmpty()) return shown
    val serverIds = shown.map { it.id }.toSet()
    val serverCodes = shown.map { it.providerCode }.filter { it.isNotBlank() }.toSet()
    // Example: shown ids {1, 2} with code "A"; a local row with id 3 and code "A" is dropped,
    // while id 4 with a blank code is added.
    val newOnes = local.filter { l ->
        l.id !in serverIds && (l.providerCode.isBlank() || l.providerCode !in serverCodes)
    }
    return if (newOnes.isEmpty()) shown else TransactionCenterFilterer.newestFirst(newOnes + shown)
}

/** Marks a shown in-flight row (PENDING / UNMATCHED / EXECUTING) as SUCCESSFUL when a
 *  local row with the same id has succeeded. Only the returned display list changes. */
fun promoteLocalSuccess(
    shown: List<LiveTransactionDto>,
    local: List<LiveTransactionDto>
): List<LiveTransactionDto> {
    val promoted = local.filter { it.status.equals("SUCCESSFUL", ignoreCase = true) }
        .associateBy { it.id }
    if (promoted.isEmpty()) return shown
    val inflight = setOf("PENDING", "UNMATCHED", "EXECUTING")
    // Statuses are compared case-insensitively; rows in any other status, such as one not listed
    // as in flight, pass through unchanged.
    return shown.map { row ->
        if (!row.status.equals("SUCCESSFUL", ignoreCase = true) &&
            row.status.uppercase(Locale.ROOT) in inflight &&
            row.id in promoted
        ) row.copy(status = "SUCCESSFUL") else row
    }
}

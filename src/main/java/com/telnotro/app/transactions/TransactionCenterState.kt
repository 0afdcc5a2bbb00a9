package com.telnotro.app.transactions

import com.telnotro.app.network.LiveTransactionDto

/** The single UI-state snapshot the transaction center renders from. */
data class TransactionCenterState(
    val selectedFilter: TransactionCenterFilter = TransactionCenterFilter.LIVE,
    /** The chosen window per tab. A missing entry means "use this tab's default";
     * an entry mapped to null means no date window. */
    val dates: Map<TransactionCenterFilter, TransactionDateRange?> = emptyMap(),
    /** The rows the selected tab is filtered from. */
    val rows: List<LiveTransactionDto> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
) {
    /** The window in force for the active tab — the chosen date, else the tab default. */
    val selectedDate: TransactionDateRange?
        get() = if (dates.containsKey(selectedFilter)) dates[selectedFilter]
        else TransactionCenterFilter.defaultDate(selectedFilter)

    /** What the center actually renders: [rows] narrowed by the tab's date window,
     * sorted newest-first and filtered + capped per the tab (Live/50) via the pure
     * [TransactionCenterFilterer]. */
    val visibleRows: List<LiveTransactionDto>
        get() = TransactionCenterFilterer.apply(
            rows,
            selectedFilter,
            selectedDate,
        )
}

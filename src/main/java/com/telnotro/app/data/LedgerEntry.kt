package com.telnotro.app.data

/** One confirmed USSD purchase on the seller's device. `day` is the calendar-day bucket of
 *  [atMs]. Idempotent on [code]. */
data class LedgerEntry(
    val code: String,
    val phone: String,
    val offerName: String,
    val category: String,
    val amount: Int,
    val commission: Double,
    val sim: Int,
    val status: String,
    val atMs: Long,
    val day: String,
    val offerId: String = "",
    val originalCode: String = "",
    val designation: String = "PRIMARY",
    val commissionEligible: Boolean = false,
)

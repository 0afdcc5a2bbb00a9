package com.telnotro.app.sms

/**
 * One recently-dispatched, still-unconfirmed payment — what the ledger hands the
 * matcher. `startMs/endMs` bound the *matchable* part of the watch window.
 */
data class ConfirmationCandidate(
    val code: String,
    val phone: String?,
    val amounts: Set<Int>,
    val startMs: Long,
    val endMs: Long,
    /**
     * When the case recipient last talked to the shop, if known. Used to credit a
     * message that names no one to the single case it answers.
     */
    val lastResponseMs: Long? = null,
)

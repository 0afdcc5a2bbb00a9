/*
 * Thin wrappers over TransactionTime: one renders a date string relative to a clock, the other
 * turns its parsed milliseconds into a Date.
 */
package com.telnotro.app.sms

import com.telnotro.app.utils.TransactionTime
import java.util.Date

fun formatRelativeTime(dateStr: String?, nowMillis: Long = System.currentTimeMillis()): String {
    return TransactionTime.relative(dateStr, nowMillis)
}

/**
 * This is null whenever TransactionTime.parse yields null.
 */
fun parseIsoDate(str: String?): Date? =
    TransactionTime.parse(str)?.let { Date(it) }

/*
 * Immutable per-day totals: an entry count, integer airtime and fractional commission.
 */
package com.telnotro.app.data

data class DaySummary(val count: Int, val airtime: Int, val commission: Double)

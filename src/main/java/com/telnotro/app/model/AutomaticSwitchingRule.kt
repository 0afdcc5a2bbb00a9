/*
 * Plain data for one rule pairing a primary and a fallback offer id with times kept as text and an
 * optional date or weekdays.
 */
package com.telnotro.app.model

data class AutomaticSwitchingRule(
    val id: String,
    val ruleName: String,
    val primaryOfferId: String,
    val fallbackOfferId: String,
    val startTime: String,
    val endTime: String,
    val scheduleType: String,
    val ruleDate: String?,
    val daysOfWeek: String?,
    val active: Boolean,
    val createdAt: Long,
    val startTimeB: String = "",
    val endTimeB: String = ""
)

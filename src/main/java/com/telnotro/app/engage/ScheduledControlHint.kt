package com.telnotro.app.engage

import com.telnotro.app.model.ScheduledRenewal

/**
 * The status line shown after a renewal's schedule controls are used: what the renewal is
 * waiting for and how to change it.
 */
fun scheduledControlHint(item: ScheduledRenewal): String = when (item.status) {
    // An engage placeholder gets its time from the customer's reply.
    "AWAITING_TIME" -> "${item.offerName} for ${item.customerPhone} waits for the customer's preferred time"
    "PENDING", "SCHEDULED" -> "${item.offerName} for ${item.customerPhone} is scheduled for ${item.scheduledDateTime}; tap Edit to change the time"
    else -> "${item.offerName} for ${item.customerPhone} is ${ScheduleLabels.label(item.status)}; tap Edit to schedule it again"
}

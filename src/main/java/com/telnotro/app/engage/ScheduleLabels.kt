package com.telnotro.app.engage

/**
 * Human status labels + product category for My Schedule. `PENDING` renders like
 * `SCHEDULED`; `COMPLETED` renders as Successful.
 */
object ScheduleLabels {
    /** Display label for a raw schedule status. Unknown raw values pass through unchanged. */
    fun label(status: String): String = when (status) {
        "PENDING", "SCHEDULED" -> "Scheduled"
        "PENDING_NETWORK" -> "Pending Network"
        "EXECUTING" -> "Processing"
        "SUCCESSFUL", "COMPLETED" -> "Successful"
        "FAILED" -> "Failed"
        "CANCELLED" -> "Cancelled"
        "RESCHEDULED" -> "Rescheduled"
        "AWAITING_TIME" -> "Awaiting Time"
        else -> status
    }

    /**
     * Product category for the icon/title. `product` is the raw offer product (`data`/`sms`/`minutes`).
     * `data` -> "Data bundles", `sms` -> "SMS", `minutes` -> "Minutes", otherwise "Offer".
     */
    fun category(product: String?): String = when (product?.trim()?.lowercase()) {
        "data" -> "Data bundles"
        "sms" -> "SMS"
        "minutes" -> "Minutes"
        else -> "Offer"
    }
}

/*
 * Accepts a renewal only when every check passes: the phone is 07 plus eight digits or 2547 plus
 * eight digits, hour is 0–23, minute is 0–59, and offer id and frequency are non-blank.
 */
package com.telnotro.app.features

class AutoRenewalValidator {
    fun valid(item: AutoRenewal): Boolean =
        Regex("^07\\d{8}$|^2547\\d{8}$").matches(item.customerPhone) &&
            item.offerId.isNotBlank() &&
            item.hour in 0..23 &&
            item.minute in 0..59 &&
            item.frequency.isNotBlank()
}

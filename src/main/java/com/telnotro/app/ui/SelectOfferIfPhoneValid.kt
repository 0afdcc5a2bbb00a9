/*
 * Gates offer selection on a valid phone, using the same digit filtering and normalizePhone check
 * as the validate button. An invalid phone leaves selectedOfferForExec unchanged and shows an
 * error instead.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.OfferDto
import com.telnotro.app.utils.UssdPattern

fun selectOfferIfPhoneValid(
    offer: OfferDto,
    phone: MutableState<String>,
    errorMessage: MutableState<String>,
    selectedOfferForExec: MutableState<OfferDto?>
) {
    val digits = phone.value.filter { it.isDigit() }
    if (UssdPattern.normalizePhone(digits) != null) {
        // The error is cleared before the offer is stored, so no earlier error stays visible after
        // a successful selection.
        errorMessage.value = ""
        selectedOfferForExec.value = offer
    } else {
        errorMessage.value = "Please enter a valid customer phone number before selecting an offer."
    }
}

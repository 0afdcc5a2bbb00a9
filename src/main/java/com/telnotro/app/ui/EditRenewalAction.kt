/*
 * Prepares the shared form state for editing one renewal: it records the renewal in
 * editingRenewal, copies its fields into the inputs, then sets showForm so the form opens already
 * filled.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.OfferDto
import com.telnotro.app.offline.RenewalSchedule

internal class EditRenewalAction(
    private val renewal: ScheduledRenewal,
    private val availableOffers: List<OfferDto>,
    private val editingRenewal: MutableState<ScheduledRenewal?>,
    private val phoneInput: MutableState<String>,
    private val selectedOffer: MutableState<OfferDto?>,
    private val dateInput: MutableState<String>,
    private val autoRenewChecked: MutableState<Boolean>,
    private val daysCountInput: MutableState<String>,
    private val showForm: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        editingRenewal.value = renewal
        phoneInput.value = renewal.customerPhone
        // Set offer dropdown to the renewal's current offer
        val matchingOffer = availableOffers.firstOrNull { it.id == renewal.offerId }
        // If the renewal's offer is not in availableOffers, the first offer is chosen instead, and
        // with an empty list the selection becomes null.
        selectedOffer.value = matchingOffer ?: availableOffers.firstOrNull()
        // Extract time from scheduled datetime
        dateInput.value = RenewalSchedule.timeOf(renewal.scheduledDateTime) ?: "08:00"
        autoRenewChecked.value = renewal.autoRenew
        daysCountInput.value = renewal.daysCount.toString()
        // Set last, after every field is filled.
        showForm.value = true
    }
}

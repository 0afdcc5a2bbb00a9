package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import com.telnotro.app.network.SmartOfferDto

// Opens the price dialog for the offer, prefilled with its current selling price.
internal class EditPriceAction(
    private val offer: SmartOfferDto,
    private val addAtAnotherPrice: MutableState<Boolean>,
    private val editingOfferForPrice: MutableState<SmartOfferDto?>,
    private val priceDialogInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Clearing the flag makes the dialog edit this offer's existing price instead of adding
        // another entry.
        addAtAnotherPrice.value = false
        editingOfferForPrice.value = offer
        // The input starts with the current price as text, so confirming without edits keeps it.
        priceDialogInput.value = offer.sellingPrice.toString()
    }
}

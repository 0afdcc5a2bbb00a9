package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import com.telnotro.app.network.SmartOfferDto

// Opens an empty price dialog to add the offer again at another price.
internal class AddAtAnotherPriceAction(
    private val offer: SmartOfferDto,
    private val addAtAnotherPrice: MutableState<Boolean>,
    private val editingOfferForPrice: MutableState<SmartOfferDto?>,
    private val priceDialogInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Setting the flag makes the dialog add another entry; the empty input means a new price
        // must be typed.
        addAtAnotherPrice.value = true
        editingOfferForPrice.value = offer
        priceDialogInput.value = ""
    }
}

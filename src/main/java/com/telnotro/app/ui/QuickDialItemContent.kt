/*
 * Renders one quick-dial offer as a white, 100dp-tall, full-width card with a light grey border.
 * The grid passes an index, and the card looks up the offer in the captured list. A click hands
 * that offer and the three captured states to selectOfferIfPhoneValid, so the phone, error and
 * selection state are shared with whoever constructed this object.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telnotro.app.network.OfferDto

/**
 * An item block from [LazyGridScope.items] converted to an index-based composable
 * by capturing [items], [phoneDelegate], [errorMessageDelegate], and [selectedOfferForExecDelegate].
 */
internal class QuickDialItemContent(
    private val items: List<OfferDto>,
    private val phoneDelegate: MutableState<String>,
    private val errorMessageDelegate: MutableState<String>,
    private val selectedOfferForExecDelegate: MutableState<OfferDto?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val offer = items[index]
        val shape = MaterialTheme.shapes.small
        val border = BorderStroke(1.dp, Color.LightGray)
        Surface(
            onClick = remember(offer) {
                { selectOfferIfPhoneValid(
                    offer,
                    phoneDelegate,
                    errorMessageDelegate,
                    selectedOfferForExecDelegate,
                ) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            shape = shape,
            color = Color.White,
            border = border
        ) {
            // OfferCardContent draws the offer's details inside the card's shape and border.
            OfferCardContent(offer)
        }
    }
}

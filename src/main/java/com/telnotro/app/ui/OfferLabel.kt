/*
 * Renders an offer as one green text line of name and price, so name Daily and price 50 show as
 * "Daily  -  KSh 50".
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telnotro.app.network.OfferDto

internal class OfferLabel(private val dto: OfferDto) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(
            text = "${dto.name}  -  KSh ${dto.price}",
            color = Palette.green
        )
    }
}

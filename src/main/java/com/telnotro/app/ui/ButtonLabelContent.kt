/*
 * Renders the one-line label for an offer's price button, with the wording chosen by whether the
 * offer is already downloaded.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.telnotro.app.network.SmartOfferDto

internal class ButtonLabelContent(
    private val offer: SmartOfferDto,
) {
    @Composable
    operator fun invoke(
        buttonScope: RowScope,
    ) {
        // buttonScope is not used here, and with softWrap off and maxLines 1 the 10 sp label never
        // wraps onto a second line.
        Text(
            text =
                if (offer.downloaded) {
                    "Set Selling Price"
                } else {
                    "Download & Set Price"
                },
            fontSize = 10.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}

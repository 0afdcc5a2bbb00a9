/*
 * Draws a small status badge for an offer, where the downloaded flag picks both the word and its
 * colour.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnotro.app.network.SmartOfferDto

internal class DownloadedBadgeContent(
    private val offer: SmartOfferDto,
) {
    @Composable
    operator fun invoke() {
        // The text and the colour test the same flag, so a downloaded offer always shows SYNCED in
        // Green and any other offer shows AVAILABLE in the fixed ARGB colour below.
        Text(
            text =
                if (offer.downloaded) {
                    "SYNCED"
                } else {
                    "AVAILABLE"
                },
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
            color =
                if (offer.downloaded) {
                    Green
                } else {
                    Color(0xFF9A5B00)
                },
            fontSize = 9.sp,
            maxLines = 1,
        )
    }
}

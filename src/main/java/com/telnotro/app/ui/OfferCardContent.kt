/*
 * Renders one offer as a centered card body: its name, then its price, then a verification badge
 * for the same offer. Everything is read directly from the given OfferDto, so the card recomposes
 * with whatever offer is passed in. Colors come from the shared Green and Palette values.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnotro.app.network.OfferDto

@Composable
fun OfferCardContent(offer: OfferDto) {
    Column(
        modifier = Modifier.padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Long names are cut to two lines with an ellipsis, so cards keep a bounded height.
        Text(
            text = offer.name,
            color = Palette.sub,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The price is interpolated as it is, with no rounding or thousands separators.
        Text(
            text = "KSh ${offer.price}",
            color = Green,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium
        )
        VerifiedBadge(offer)
    }
}

/*
 * Composable that reads a per-code flag from LocalStore and, only when it is set, draws a small
 * green tick icon beside a "Verified" label in one vertically centred row.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.OfferDto

/**
 * "Verified" with a tick when the offer's code has completed a dial successfully on this phone
 * ([LocalStore.isPatternVerified], set by UssdRunner after a success); nothing otherwise.
 */
@Composable
internal fun VerifiedBadge(offer: OfferDto) {
    val ctx = LocalContext.current
    // remember keeps the store's answer until executableCode changes. A flag set later for the
    // same code therefore shows only once this composable leaves and enters composition again.
    val verified = remember(offer.executableCode) { LocalStore(ctx).isPatternVerified(offer.executableCode) }
    if (verified) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Verified, contentDescription = "Verified", tint = Green, modifier = Modifier.size(12.dp))
            Text("Verified", color = Green, fontSize = 10.sp)
        }
    }
}

/*
 * Renders one TopupSession as a card. The caller decides which card is selected and what the two
 * buttons do. The card reads only session flags to decide which buttons appear.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnotro.app.network.TopupSession

/**
 * One top-up session: its payment, offer and status, with "Choose offer" ([onPick]) while an offer
 * can be chosen and "Cancel" ([onConfirm]) while it can be cancelled. The [selected] card (the one
 * being given an offer) is outlined and shows no buttons.
 */
@Composable
internal fun SessionCard(session: TopupSession, selected: Boolean, onPick: () -> Unit, onConfirm: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Palette.card),
        border = if (selected) BorderStroke(2.dp, Palette.green) else null,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("${session.phone}  ·  ${session.reference}", color = Palette.text, style = MaterialTheme.typography.titleSmall)
            Text(session.statusLabel, color = Palette.green, style = MaterialTheme.typography.bodyMedium)
            // The offer part is added only when offerName is set. For example, combined 150 with
            // offer Daily priced 100 gives "Paid KSh 150 of KSh 100 for Daily". A missing price
            // shows as 0.
            Text(
                "Paid KSh ${session.combined}" + (session.offerName?.let { " of KSh ${session.offerPrice ?: 0} for $it" } ?: ""),
                color = Palette.sub,
                style = MaterialTheme.typography.bodySmall,
            )
            // Shown only for a positive amount. Null, zero or negative values hide the line.
            session.remaining?.takeIf { it > 0 }?.let { Text("Remaining: KSh $it", color = Palette.sub, style = MaterialTheme.typography.bodySmall) }
            // The selected card hides both buttons, so the session being given an offer cannot be
            // picked or cancelled again from its own card.
            if (!selected) {
                Row {
                    if (session.canChooseOffer) TextButton(onClick = onPick) { SessionCardLabel(session) }
                    if (session.canCancel) TextButton(onClick = onConfirm) { Text("Cancel", color = Palette.red) }
                }
            }
        }
    }
}

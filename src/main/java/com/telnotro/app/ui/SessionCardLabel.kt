package com.telnotro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telnotro.app.network.TopupSession

/**
 * As a RowScope extension, this can only be placed inside a Row's content.
 */
@Composable
internal fun RowScope.SessionCardLabel(session: TopupSession) {
    // Prompts to choose an offer when none is set yet, otherwise to change it.
    val label = if (session.offerId == null) "Choose offer" else "Change offer"
    Text(label, color = Palette.green)
}

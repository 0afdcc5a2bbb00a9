package com.telnotro.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** An Offers tab's label, centred in its pill; the selected tab is bold. */
@Composable
internal fun StyledTabLabel(selected: Boolean, name: String) {
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
        Text(name, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

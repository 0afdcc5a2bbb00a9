package com.telnotro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A count with its [title], in a card. */
@Composable
internal fun StatCard(title: String, value: Int, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Palette.card),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(value.toString(), color = Palette.text, style = MaterialTheme.typography.headlineSmall)
            Text(title, color = Palette.sub, style = MaterialTheme.typography.bodySmall)
        }
    }
}

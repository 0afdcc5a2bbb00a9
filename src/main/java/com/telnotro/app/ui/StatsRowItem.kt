/*
 * Draws a full-width row of two stat cards, Watching and Completed, filled from the page's counts.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telnotro.app.network.TopupPage

/**
 * A null page is allowed, and both cards then show 0.
 */
internal class StatsRowItem(private val page: TopupPage?) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Top alignment keeps the cards' top edges level if their heights differ.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1f on both cards splits the width left after the 12 dp gap evenly, so each
            // card gets half of it.
            StatCard(
                title = "Watching",
                value = page?.watchingCount ?: 0,
                modifier = Modifier.weight(1f)
            )
            StatCard(
                title = "Completed",
                value = page?.completedCount ?: 0,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

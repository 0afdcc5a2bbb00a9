/*
 * Renders the item at a given index as a selected SessionCard, passing it remembered
 * NoOpPrimaryAction and NoOpSecondaryAction callbacks.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telnotro.app.network.TopupSession

internal class SelectedSessionItemContent(
    private val items: List<TopupSession>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the lookup throws.
        val session = items[index]
        val selected = true
        val onPick = remember { NoOpPrimaryAction }
        val onConfirm = remember { NoOpSecondaryAction }
        SessionCard(session, selected, onPick, onConfirm)
    }
}

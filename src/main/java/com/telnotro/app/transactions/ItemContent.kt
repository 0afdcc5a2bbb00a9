/*
 * Draws one transaction row in a lazy list and wires its clicks to selection state shared with the
 * caller. In selection mode a tap toggles the row's id in selectedIds; otherwise it sets
 * selectedTransaction. A long press turns selection mode on and adds the id.
 */
package com.telnotro.app.transactions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.telnotro.app.network.LiveTransactionDto

class ItemContent(
    private val items: List<LiveTransactionDto>,
    private val selectedIds: MutableState<Set<String>>,
    private val isSelectionMode: MutableState<Boolean>,
    private val selectedTransaction: MutableState<LiveTransactionDto?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tx = items[index]
        val isSelected = selectedIds.value.contains(tx.id)
        val modifier = with(scope) { Modifier.animateItem() }
        val isSelectionModeValue = isSelectionMode.value
        // Keyed on isSelected so the captured toggle direction stays current; selection mode is
        // read when the tap fires.
        val onClick = remember(isSelected, tx) {
            {
                if (isSelectionMode.value) {
                    selectedIds.value =
                        if (isSelected) selectedIds.value - tx.id else selectedIds.value + tx.id
                } else {
                    selectedTransaction.value = tx
                }
            }
        }
        val onLongClick = remember(tx) {
            {
                isSelectionMode.value = true
                // Adding an id that is already present leaves the set unchanged.
                selectedIds.value = selectedIds.value + tx.id
            }
        }
        SharedTransactionRow(
            tx,
            modifier,
            isSelectionModeValue,
            isSelected,
            onClick,
            onLongClick
        )
    }
}

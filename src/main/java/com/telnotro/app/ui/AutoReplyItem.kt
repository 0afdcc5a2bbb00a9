/*
 * Shows one entry of a lazy list of auto-reply actions as a full-width card. The card's click
 * handler is an AutoRepliesFillForm object. It is built from that entry together with the shared
 * active-action, form-field and screen-mode states. The card body comes from AutoRepliesActionRow,
 * which is given the same action, the local store and the actions list state. Every card built by
 * one instance shares these state holders.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AutoReplyAction

/** Single auto-reply card */
internal class AutoReplyItem(
    private val items: List<AutoReplyAction>,
    private val activeAction: androidx.compose.runtime.MutableState<AutoReplyAction?>,
    private val formName: androidx.compose.runtime.MutableState<String>,
    private val formMessage: androidx.compose.runtime.MutableState<String>,
    private val formEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val formConditions: androidx.compose.runtime.MutableState<Set<String>>,
    private val formAmountCondition: androidx.compose.runtime.MutableState<String>,
    private val formShowAmountInput: androidx.compose.runtime.MutableState<Boolean>,
    private val screenMode: androidx.compose.runtime.MutableState<String>,
    private val localStore: LocalStore,
    private val actionsList: androidx.compose.runtime.MutableState<List<AutoReplyAction>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        val action = items[index]
        // The handler is keyed on action, so it is rebuilt only when a different action sits at
        // this index. A recomposition with the same action reuses the same onClick object.
        val onCardClick = remember(action) {
            AutoRepliesFillForm(action, activeAction, formName, formMessage, formEnabled, formConditions, formAmountCondition, formShowAmountInput, screenMode)
        }
        Card(
            onClick = onCardClick,
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            content = { with(AutoRepliesActionRow(action, localStore, actionsList)) { Content() } },
        )
    }
}

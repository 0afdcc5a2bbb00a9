/*
 * Renders one row of a lazy list of rescheduled renewals: invoke picks the renewal at the given
 * index, pairs it with the matching offer, and wraps RescheduledCardContent in a full-width Card
 * using the theme's surface colour.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.OfferDto

class RescheduledItemContent(
    private val items: List<ScheduledRenewal>,
    private val availableOffers: List<OfferDto>,
    private val localStore: LocalStore,
    private val onGoForm: (ScheduledRenewal) -> Unit,
    private val scheduledList: MutableState<List<ScheduledRenewal>>,
    private val statusMessage: MutableState<String>
) {
    // One card per rescheduled renewal, paired with its offer if it is still available
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items or this throws.
        val item = items[index]
        // find returns the first offer with that id, or null when none matches, and a null offer
        // is passed on as is.
        val offer = availableOffers.find { it.id == item.offerId }
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            content = { RescheduledCardContent(item, offer, localStore, onGoForm, scheduledList, statusMessage)(this) }
        )
    }
}

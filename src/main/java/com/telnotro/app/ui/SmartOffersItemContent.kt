/*
 * Shows one smart offer in a lazy list as a flat card with a 1dp border. The class is built once
 * with the offers list, a coroutine scope, the client and the shared mutable screen state. Compose
 * then calls invoke per row with an index. invoke looks up that offer and passes it, with the same
 * shared state objects, to SmartOfferCardContent. As a result, every card reads and writes the
 * same dialog, message, loading and list state.
 */
package com.telnotro.app.ui

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telnotro.app.network.SmartOfferDto
import com.telnotro.app.network.SmartOffersClient

import kotlinx.coroutines.CoroutineScope

class SmartOffersItemContent(
    private val items: List<SmartOfferDto>,
    private val scope: CoroutineScope,
    private val client: SmartOffersClient,
    private val context: Context,
    private val addAtAnotherPrice: MutableState<Boolean>,
    private val editingOfferForPrice: MutableState<SmartOfferDto?>,
    private val priceDialogInput: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val online: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val offersList: MutableState<List<SmartOfferDto>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val offer = items[index]
        // The card grows with its content but is never shorter than 98dp.
        Card(
            modifier = Modifier.fillMaxWidth().heightIn(min = 98.dp),
            shape = RoundedCornerShape(4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, Palette.line)
        ) {
            // The invoke parameter named scope (a LazyItemScope) shadows the field, so the
            // qualified this is needed to pass the coroutine scope instead.
            SmartOfferCardContent(
                offer, this@SmartOffersItemContent.scope, client, context,
                addAtAnotherPrice, editingOfferForPrice, priceDialogInput,
                statusMessage, errorMessage, online, loading, offersList
            )
        }
    }

}

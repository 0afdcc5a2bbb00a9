/*
 * Draws one offer row in a lazy list: the offer name, then its KSh price and validity in gray,
 * then a divider. Tapping the row closes the picker and copies the offer into caller-owned editor
 * state. That state is the linked offer, its name, its price as text, its executable code and its
 * active flag. This row writes into those seven state holders but does not own them.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telnotro.app.network.OfferDto

private class OfferItemContent(
    private val items: List<OfferDto>,
    private val showPicker: MutableState<Boolean>,
    private val linked: MutableState<OfferDto?>,
    private val name: MutableState<String>,
    private val priceText: MutableState<String>,
    private val code: MutableState<String>,
    private val active: MutableState<Boolean>
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {

        // The index must lie within items, otherwise the lookup throws.
        val item = items[index]

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {

                    showPicker.value = false
                    linked.value = item
                    name.value = item.name
                    // Price is kept as its toString text so a text field can edit it.
                    priceText.value = item.price.toString()
                    code.value = item.executableCode
                    active.value = item.active
                }
                .padding(vertical = 8.dp)
        ) {

            Text(
                item.name,
                style = MaterialTheme.typography.bodyLarge
            )

            Text(
                "KSh ${item.price} • ${item.validity}",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The divider sits outside the Column, so it is not part of the clickable area.
        HorizontalDivider()
    }
}

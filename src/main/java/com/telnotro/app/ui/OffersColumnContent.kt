/*
 * Renders the offers screen body: a horizontally scrollable tab strip, optional status and error
 * cards, and then one of three things: a spinner, an empty-state message or a lazy list of offer
 * cards. The class keeps no state of its own. It reads and writes the MutableState holders it is
 * given, so every tap here only sets values: the selected tab, the form fields, the dialog flag or
 * the offer targeted for actions or deletion. The list draws from the pre-filtered filteredOffers,
 * while the spinner check reads the full offersList.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnotro.app.network.OfferDto

/**
 * Takes every shared value as a constructor argument. Writes to these holders recompose any
 * composable that reads the same objects, which is how the edit, actions and delete buttons reach
 * whatever reacts to them.
 */
class OffersColumnContent(
    private val filteredOffers: List<OfferDto>,
    private val context: Context,
    private val sessionToken: String,
    private val tabs: List<String>,
    private val selectedTab: MutableState<Int>,
    private val statusMessage: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val offersList: MutableState<List<OfferDto>>,
    private val editingOffer: MutableState<OfferDto?>,
    private val formCategory: MutableState<String>,
    private val formName: MutableState<String>,
    private val formCode: MutableState<String>,
    private val formPrice: MutableState<String>,
    private val formCommission: MutableState<String>,
    private val formStatus: MutableState<String>,
    private val formSim: MutableState<String>,
    private val formActive: MutableState<Boolean>,
    private val showFormDialog: MutableState<Boolean>,
    private val offerToDelete: MutableState<OfferDto?>,
    private val actionsFor: MutableState<OfferDto?>
) {
    @Composable
    fun ColumnScope.Content() {
        // The list's Modifier.weight(1f) resolves against this Column. Because the Column fills
        // the available size, the list gets whatever height remains after the tabs, the cards and
        // the spacers.
        Column(modifier = Modifier.fillMaxSize()) {
                // Tab row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tab positions in the list are the identity. The selected tab is the one
                    // whose index equals selectedTab.value, and tapping a tab writes its index
                    // there.
                    tabs.forEachIndexed { index, name ->
                        val selected = selectedTab.value == index
                        // The selected tab swaps the scheme to a solid green fill with white text.
                        // Every other tab gets a soft green fill with green text.
                        val bgColor = if (selected) Green else Palette.softGreen
                        val textColor = if (selected) Color.White else Green
                        Surface(
                            onClick = remember(index) { { selectedTab.value = index } },
                            modifier = Modifier.height(40.dp),
                            shape = MaterialTheme.shapes.small,
                            color = bgColor,
                            contentColor = textColor
                        ) { StyledTabLabel(selected, name) }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // A whitespace-only message counts as blank and hides the card. The result of
                // StatusMessageContent is invoked with the card's ColumnScope as its argument.
                if (statusMessage.value.isNotBlank()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Palette.softGreen)
                    ) { StatusMessageContent(statusMessage)(this) }
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Follows the same pattern as the status card, with a soft red background. Both
                // cards can show at once, stacked status-first.
                if (errorMessage.value.isNotBlank()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Palette.softRed)
                    ) { CardErrorMessageContent(errorMessage)(this) }
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // The spinner appears only when nothing has been loaded at all. If loading is
                // true, offersList holds 5 offers and filteredOffers is empty, the empty-state
                // text shows instead. A reload over existing data keeps the current list on
                // screen.
                if (loading.value && offersList.value.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Green)
                    }
                } else if (filteredOffers.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        // The hint names the tab the user is on, so an empty filter reads as empty
                        // for that tab only.
                        val selectedTabName = tabs[selectedTab.value]
                        Text("No offers found under '$selectedTabName'. Tap + to create one.", color = Color.Gray)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Keying by offer id keeps each item's composition tied to its offer when
                        // the filter changes the order. LazyColumn requires keys to be unique, so
                        // two offers sharing an id among filteredOffers would fail here.
                        items(filteredOffers.size, key = { filteredOffers[it].id }) { index ->
                            val offer = filteredOffers[index]
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = Color.White)
                            ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(offer.name, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Dark)
                                            // A blank code shows as "Code: N/A" rather than an
                                            // empty label.
                                            Text("Code: ${offer.code.ifBlank { "N/A" }}", color = Color.Gray, fontSize = 12.sp)
                                        }
                                        OfferStateChip(offer.active)
                                    }
                                    
                                    Spacer(modifier = Modifier.height(8.dp))
                                    
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                                        // Price and commission print with their plain toString,
                                        // with no currency or rounding applied.
                                        Text("Amount: ${offer.price}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = Dark)
                                        Text("Commission: ${offer.commission}", color = Green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                    
                                    // The line appears if either field has text.
                                    if (offer.validity.isNotBlank() || offer.buyRule.isNotBlank()) {
                                        Spacer(modifier = Modifier.height(4.dp))
                                        // Only one field needs text for the line to appear, so the
                                        // other label can show empty. A validity of "7d" with a
                                        // blank buyRule gives "Validity: 7d | Rule: ".
                                        Text("Validity: ${offer.validity} | Rule: ${offer.buyRule}", color = Color.Gray, fontSize = 11.sp)
                                    }
                                    
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The product pill is display-only because onClick is
                                        // null.
                                        PillButton(
                                            text = offer.product,
                                            bgColor = CategoryBg,
                                            textColor = Green,
                                            fontSize = 10.sp,
                                            horizontalPadding = 8.dp,
                                            verticalPadding = 2.dp,
                                            onClick = null
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // Shows dialingSim with a "SIM" prefix, so 2 becomes
                                        // "SIM2". Edit Details writes the same "SIM2" form into
                                        // formSim.
                                        Text("Target SIM: SIM${offer.dialingSim}", color = Color.Gray, fontSize = 11.sp)
                                    }
                                    
                                    Spacer(modifier = Modifier.height(12.dp))
                                    // Both buttons carry weight 1f, so they split the row width
                                    // equally whatever their text length.
                                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Copies the offer into the form state before the dialog
                                        // opens; formActive follows the same flag as the card badge.
                                        PillButton(
                                            text = "Edit Details",
                                            bgColor = LightGray,
                                            textColor = Dark,
                                            modifier = Modifier.weight(1f),
                                            onClick = {
                                                editingOffer.value = offer
                                                formCategory.value = offer.product
                                                formName.value = offer.name
                                                formCode.value = offer.code
                                                formPrice.value = offer.price.toString()
                                                formCommission.value = offer.commission.toString()
                                                formStatus.value = offer.status
                                                formSim.value = "SIM${offer.dialingSim}"
                                                formActive.value = offer.active
                                                showFormDialog.value = true
                                            }
                                        )
                                        // Only records which offer the actions apply to. Nothing
                                        // else happens in this class; any menu or dialog has to
                                        // observe actionsFor.
                                        PillButton(
                                            text = "Actions",
                                            bgColor = CategoryBg,
                                            textColor = Green,
                                            modifier = Modifier.weight(1f),
                                            onClick = { actionsFor.value = offer }
                                        )
                                    }
                                }
                            }

                            // The delete button sits outside the card but inside the same keyed
                            // item, so it scrolls and animates with its offer.
                            Spacer(modifier = Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // Tapping only marks the offer in offerToDelete and deletes
                                // nothing itself. Any confirmation or removal has to come from
                                // code observing that state. The widthIn cap keeps the pill at
                                // most 200dp wide.
                                PillButton(
                                    text = "Delete Offer",
                                    bgColor = Color.Red.copy(alpha = 0.1f),
                                    textColor = Color.Red,
                                    onClick = {
                                        offerToDelete.value = offer
                                    },
                                    modifier = Modifier.widthIn(max = 200.dp)
                                )
                            }
                        }
                    }
                }
            }
    }
}

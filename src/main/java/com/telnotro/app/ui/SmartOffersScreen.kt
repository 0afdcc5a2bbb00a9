/*
 * Lists smart offers and edits their selling price. A remembered SmartOffersClient, built with the
 * saved token, feeds loadSmartOffers, which fills the shared list, online, loading and message
 * states. The offline card and the item rows receive those same states. Setting
 * editingOfferForPrice replaces the page with a price form. Its button downloads the offer or
 * changes its price on the IO dispatcher, then posts the result on Main and reloads the list.
 */
package com.telnotro.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.network.SmartOfferDto
import com.telnotro.app.network.SmartOffersClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Smart Offers screen: the offers from [SmartOffersClient.available] as cards
 * ([SmartOffersItemContent]), the price dialog (download, download at another price, change the
 * price) and the offline card.
 */
@Composable
fun SmartOffersScreen(back: () -> Unit) {
    val ctx = LocalContext.current
    // Built once with the token saved at first composition. A later sign-in is not picked up until
    // this screen leaves composition.
    val client = remember { SmartOffersClient(BuildConfig.TELNOTRO_BASE_URL, AuthStore(ctx).load()?.token.orEmpty()) }
    val scope = rememberCoroutineScope()
    val offersList = remember { mutableStateOf(emptyList<SmartOfferDto>()) }
    val online = remember { mutableStateOf(true) }
    val loading = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val addAtAnotherPrice = remember { mutableStateOf(false) }
    val editingOfferForPrice = remember { mutableStateOf<SmartOfferDto?>(null) }
    val priceDialogInput = remember { mutableStateOf("") }

    // Keyed on the remembered client, so the first load runs once each time the screen enters
    // composition.
    LaunchedEffect(client) {
        loadSmartOffers(ctx, scope, online, loading, errorMessage, client, offersList, statusMessage)
    }

    // While an offer is being priced, this branch draws the form and returns early, so the list
    // page below is not composed.
    editingOfferForPrice.value?.let { offer ->
        // Download when asked for another price or not yet downloaded; otherwise change the price.
        val download = addAtAnotherPrice.value || !offer.downloaded
        // Back closes only the form. priceDialogInput and addAtAnotherPrice keep their values.
        BackHandler { editingOfferForPrice.value = null }
        Page(offer.name, { editingOfferForPrice.value = null }) {
            DownloadedBadgeContent(offer)()
            // Input is kept to digits only, so the parse below never sees a sign or separator.
            OutlinedTextField(
                priceDialogInput.value,
                { priceDialogInput.value = it.filter(Char::isDigit) },
                Modifier.fillMaxWidth(),
                label = { Text("Selling price (default KSh ${offer.defaultPrice})") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // This is the same error state the list page shows, so an error set here stays visible
            // after the form closes.
            if (errorMessage.value.isNotBlank()) {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Palette.softRed)) {
                    CardErrorMessageContent(errorMessage)(this)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { editingOfferForPrice.value = null }) { Text("Cancel") }
                // An empty field, "0", or digits too large for Int give null or a non-positive
                // value, so the handler stops with the form open. The label gets a copy with
                // downloaded = !download, so it names the action this button takes rather than the
                // offer's stored flag.
                Button(
                    onClick = {
                        val price = priceDialogInput.value.toIntOrNull()
                        if (price == null || price <= 0) {
                            errorMessage.value = "Enter a selling price."
                            return@Button
                        }
                        editingOfferForPrice.value = null
                        scope.launch(Dispatchers.IO) {
                            // download was fixed when the form was composed, so the request
                            // matches the label that was tapped. The form is already closed while
                            // the request runs.
                            val ok = if (download) client.download(offer.masterOfferId, price)
                            else client.changePrice(offer.masterOfferId, price)
                            // State is updated back on Main. The client's lastNotice or lastError
                            // takes precedence over the built-in messages.
                            withContext(Dispatchers.Main) {
                                if (ok) {
                                    statusMessage.value = client.lastNotice
                                        ?: if (download) "Downloaded ${offer.name} at KSh $price"
                                        else "Selling price of ${offer.name} set to KSh $price"
                                    errorMessage.value = ""
                                } else {
                                    statusMessage.value = ""
                                    errorMessage.value = client.lastError ?: "The request could not be completed. Please try again."
                                }
                                // Reloads after every attempt, success or failure, with the
                                // trailing true passed to loadSmartOffers.
                                loadSmartOffers(ctx, scope, online, loading, errorMessage, client, offersList, statusMessage, true)
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Green),
                ) { ButtonLabelContent(offer.copy(downloaded = !download))(this) }
            }
        }
        return
    }

    Page("Smart Offers", back) {
        if (statusMessage.value.isNotBlank()) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Palette.softGreen)) {
                StatusMessageContent(statusMessage)(this)
            }
        }
        if (errorMessage.value.isNotBlank()) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Palette.softRed)) {
                CardErrorMessageContent(errorMessage)(this)
            }
        }
        // The offline card takes precedence over both the spinner and the list. The spinner shows
        // only when loading with no offers yet, so a reload keeps the old list visible.
        if (!online.value) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Palette.card)) {
                OfflineContent(ctx, scope, client, online, loading, errorMessage, offersList, statusMessage)(this)
            }
        } else if (loading.value && offersList.value.isEmpty()) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = Green)
            }
        } else {
            val items = offersList.value
            // Built once per recomposition and shared by every row. It receives the full list and
            // every shared state.
            val content = SmartOffersItemContent(
                items, scope, client, ctx, addAtAnotherPrice, editingOfferForPrice, priceDialogInput,
                statusMessage, errorMessage, online, loading, offersList,
            )
            // Modifier.weight is available because Page's content runs in a ColumnScope, so the
            // list takes the remaining height.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed by masterOfferId, so two offers with the same id would make LazyColumn
                // throw.
                items(items.size, key = { items[it].masterOfferId }) { index -> content(this, index) }
            }
        }
    }
}

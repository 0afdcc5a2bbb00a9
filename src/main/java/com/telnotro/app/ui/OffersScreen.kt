package com.telnotro.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.OffersClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Offers screen: tabs by product, the offer cards ([OffersColumnContent]), the add/edit form,
 * the delete confirmation, the chain editor of one offer ([ActionsChainScreen]) and the way to
 * Automatic Switching ([open]).
 */
@Composable
fun OffersScreen(back: () -> Unit, open: (String) -> Unit) {
    val ctx = LocalContext.current
    val sessionToken = remember { AuthStore(ctx).load()?.token.orEmpty() }
    val client = remember(sessionToken) { OffersClient(BuildConfig.TELNOTRO_BASE_URL, sessionToken, ctx) }
    val scope = rememberCoroutineScope()
    val offersList = remember { mutableStateOf(emptyList<OfferDto>()) }
    val loading = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val selectedTab = remember { mutableStateOf(0) }
    val editingOffer = remember { mutableStateOf<OfferDto?>(null) }
    val formCategory = remember { mutableStateOf("") }
    val formName = remember { mutableStateOf("") }
    val formCode = remember { mutableStateOf("") }
    val formPrice = remember { mutableStateOf("") }
    val formCommission = remember { mutableStateOf("") }
    val formStatus = remember { mutableStateOf("Available") }
    val formSim = remember { mutableStateOf("SIM1") }
    val formActive = remember { mutableStateOf(true) }
    val showFormDialog = remember { mutableStateOf(false) }
    val offerToDelete = remember { mutableStateOf<OfferDto?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val actionsFor = remember { mutableStateOf<OfferDto?>(null) }

    LaunchedEffect(client) { loadOffers(scope, client, offersList, loading) }

    actionsFor.value?.let { offer ->
        BackHandler { actionsFor.value = null }
        ActionsChainScreen(sessionToken, offer) { actionsFor.value = null }
        return
    }

    if (showFormDialog.value) {
        OfferForm(
            editingOffer.value, formCategory, formName, formCode, formPrice, formCommission, formSim, formActive, errorMessage,
            onCancel = { showFormDialog.value = false },
        ) {
            val edited = editingOffer.value
            val offer = (edited ?: OfferDto(UUID.randomUUID().toString(), "", "", 0, "")).copy(
                code = formCode.value.trim(),
                name = formName.value.trim(),
                price = formPrice.value.trim().toIntOrNull() ?: 0,
                product = formCategory.value.trim(),
                commission = formCommission.value.trim().toDoubleOrNull() ?: 0.0,
                active = formActive.value,
                status = if (formActive.value) formStatus.value.takeIf { it != "Disabled" } ?: "Available" else "Disabled",
                dialingSim = formSim.value.removePrefix("SIM").toIntOrNull() ?: 1,
            )
            scope.launch(Dispatchers.IO) {
                val result = if (edited == null) client.create(offer) else client.update(edited.id, offer)
                withContext(Dispatchers.Main) {
                    if (result.ok) {
                        statusMessage.value = result.message
                        errorMessage.value = ""
                        showFormDialog.value = false
                        loadOffers(scope, client, offersList, loading)
                    } else {
                        errorMessage.value = result.message
                    }
                }
            }
        }
        return
    }

    val tabs = listOf("All") + offersList.value.map { it.product }.distinct()
    if (selectedTab.value !in tabs.indices) selectedTab.value = 0
    val filtered = if (selectedTab.value == 0) offersList.value
    else offersList.value.filter { it.product == tabs[selectedTab.value] }

    Page("Offers", back) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton(
                text = "+ Add Offer", bgColor = Green, textColor = Palette.card, modifier = Modifier.weight(1f),
                onClick = {
                    editingOffer.value = null
                    formCategory.value = tabs.getOrNull(selectedTab.value)?.takeIf { selectedTab.value > 0 } ?: "Data"
                    formName.value = ""; formCode.value = ""; formPrice.value = ""; formCommission.value = ""
                    formStatus.value = "Available"; formSim.value = "SIM1"; formActive.value = true
                    showFormDialog.value = true
                },
            )
            PillButton(
                text = "Automatic Switching", bgColor = Palette.softGreen, textColor = Green, modifier = Modifier.weight(1f),
                onClick = { open("Automatic Switching") },
            )
        }
        Column(Modifier.weight(1f).padding(top = 8.dp)) {
            with(
                OffersColumnContent(
                    filtered, ctx, sessionToken, tabs, selectedTab, statusMessage, errorMessage, loading, offersList,
                    editingOffer, formCategory, formName, formCode, formPrice, formCommission, formStatus, formSim,
                    formActive, showFormDialog, offerToDelete, actionsFor,
                )
            ) { Content() }
        }
    }

    offerToDelete.value?.let { offer ->
        AlertDialog(
            onDismissRequest = { if (!deleting.value) offerToDelete.value = null },
            title = { Text("Delete offer?") },
            text = { Text("Delete ${offer.name}? This cannot be undone.") },
            confirmButton = {
                TextButton(enabled = !deleting.value, onClick = {
                    deleting.value = true
                    scope.launch(Dispatchers.IO) {
                        DeleteOfferAction(
                            client, offer, ctx, deleting, offerToDelete, statusMessage, scope, offersList, loading, errorMessage,
                        ).execute()
                    }
                }) { DeleteButtonLabel(deleting) }
            },
            dismissButton = { TextButton(onClick = { offerToDelete.value = null }) { Text("Cancel") } },
        )
    }
}

/** The add/edit offer form, in place of the list; [onSave] reads the form states. */
@Composable
private fun OfferForm(
    editing: OfferDto?,
    category: MutableState<String>,
    name: MutableState<String>,
    code: MutableState<String>,
    price: MutableState<String>,
    commission: MutableState<String>,
    sim: MutableState<String>,
    active: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    BackHandler(onBack = onCancel)
    Page(if (editing == null) "Add Offer" else "Edit Offer", onCancel) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Offer name") }, singleLine = true)
            OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("USSD code") }, singleLine = true)
            OutlinedTextField(price.value, { price.value = it }, Modifier.fillMaxWidth(), label = { Text("Price") }, singleLine = true)
            OutlinedTextField(commission.value, { commission.value = it }, Modifier.fillMaxWidth(), label = { Text("Commission") }, singleLine = true)
            OutlinedTextField(category.value, { category.value = it }, Modifier.fillMaxWidth(), label = { Text("Category") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                listOf("SIM1", "SIM2").forEach { s ->
                    PillButton(
                        text = s,
                        bgColor = if (sim.value == s) Green else LightGray,
                        textColor = if (sim.value == s) Palette.card else Dark,
                        onClick = { sim.value = s },
                    )
                }
                Switch(active.value, { active.value = it })
                Text(if (active.value) "Active" else "Inactive", color = Palette.text)
            }
            if (errorMessage.value.isNotBlank()) Text(errorMessage.value, color = Palette.red)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onCancel) { Text("Cancel") }
                Button(onClick = onSave, colors = ButtonDefaults.buttonColors(containerColor = Green)) { Text("Save") }
            }
        }
    }
}

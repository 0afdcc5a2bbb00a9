package com.telnotro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.execution.UssdRunner
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.OffersClient
import com.telnotro.app.transactions.QuickDialRecorder
import com.telnotro.app.utils.UssdPattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Quick Dial: a customer phone and a grid of the active offers. Tapping an offer (with a valid
 * phone) asks to confirm, then dials it: an offer without a route runs the Express path and
 * records its outcome; an offer with a route starts an Advanced run and follows its progress.
 */
@Composable
fun QuickDialScreen(back: () -> Unit) {
    val ctx = LocalContext.current
    val client = remember { OffersClient(BuildConfig.TELNOTRO_BASE_URL, AuthStore(ctx).load()?.token.orEmpty(), ctx) }
    val scope = rememberCoroutineScope()
    val offersList = remember { mutableStateOf(emptyList<OfferDto>()) }
    val loading = remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val selectedOfferForExec = remember { mutableStateOf<OfferDto?>(null) }

    LaunchedEffect(client) { loadOffers(scope, client, offersList, loading) }

    Page("Quick Dial", back) {
        OutlinedTextField(
            phone.value,
            { phone.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Customer phone") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            trailingIcon = { QuickDialValidateButton(phone, errorMessage, statusMessage) },
        )
        if (statusMessage.value.isNotBlank()) QuickDialStatusText(statusMessage)
        if (errorMessage.value.isNotBlank()) QuickDialErrorText(errorMessage)
        val offers = offersList.value.filter { it.active }
        val content = QuickDialItemContent(offers, phone, errorMessage, selectedOfferForExec)
        LazyVerticalGrid(
            GridCells.Fixed(3),
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(
                offers.size,
                key = QuickDialItemKey({ it.id }, offers),
                span = QuickDialItemSpan({ GridItemSpan(1) }, offers),
                contentType = QuickDialItemContentType({ "offer" }, offers),
            ) { index -> content(this, index) }
        }
    }

    selectedOfferForExec.value?.let { offer ->
        val customer = UssdPattern.normalizePhone(phone.value) ?: phone.value
        AlertDialog(
            onDismissRequest = { selectedOfferForExec.value = null },
            title = { Text("Dial ${offer.name}?") },
            text = { Text("KSh ${offer.price} for $customer") },
            confirmButton = {
                TextButton(onClick = {
                    selectedOfferForExec.value = null
                    val code = QuickDialRecorder.newCode()
                    QuickDialRecorder.start(ctx, code, offer, customer)
                    statusMessage.value = "Dialing '${offer.name}' for $customer..."
                    scope.launch {
                        if (offer.routeConfig.isBlank()) {
                            recordExpressOutcome(ctx.applicationContext, code, ctx, offer, customer, statusMessage)
                        } else {
                            val refused = withContext(Dispatchers.IO) {
                                UssdRunner.startAdvanced(
                                    ctx, offer.executableCode, customer, offer.dialingSim, JSONObject(offer.routeConfig),
                                    transactionCode = code, offerId = offer.id,
                                )
                            }
                            if (refused != null) errorMessage.value = refused else pollExecutionStatus(offer, statusMessage)
                        }
                    }
                }) { Text("Dial") }
            },
            dismissButton = { TextButton(onClick = { selectedOfferForExec.value = null }) { Text("Cancel") } },
        )
    }
}

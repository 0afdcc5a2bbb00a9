package com.telnotro.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.TokenWalletClient
import com.telnotro.app.network.TokenWalletSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The token wallet: credits and plans in force, a promo code to redeem ([redeemPromo]) and the
 * plans on sale; Activate pays the chosen plan over USSD and activates it only once the payment
 * is accepted ([handleActivatePlanClick]). Buy Airtime Token opens that screen through [onAirtime].
 */
@Composable
fun TokensScreen(onBack: () -> Unit, onAirtime: () -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    val walletClient = remember { TokenWalletClient(BuildConfig.TELNOTRO_BASE_URL, AuthStore(context).load()?.token.orEmpty(), context) }
    val scope = rememberCoroutineScope()
    // The payment and the activation call block, so they run off the main thread.
    val ioScope = rememberCoroutineScope { Dispatchers.IO }
    val walletSnapshot = remember { mutableStateOf<TokenWalletSnapshot?>(null) }
    val loadingWallet = remember { mutableStateOf(false) }
    val promoCode = remember { mutableStateOf("") }
    val selectedPlan = remember { mutableStateOf<SubscriptionPlan?>(null) }
    val activating = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }
    val paySim = remember { mutableStateOf(if (store.loadSettings().ussdSim == 2) 2 else 1) }
    LaunchedEffect(Unit) { loadWallet(scope, store, walletClient, walletSnapshot, loadingWallet) }

    Page("Tokens", onBack) {
        val wallet = walletSnapshot.value
        when {
            wallet == null -> Text(if (loadingWallet.value) "Loading wallet…" else "Wallet not loaded.", color = Palette.sub)
            else -> {
                Text("Available credits: ${wallet.availableCredits}", style = MaterialTheme.typography.titleMedium, color = Palette.text)
                Text("Balance: ${wallet.creditBalance} • Reserved: ${wallet.reservedCredits}", color = Palette.sub)
                Text(if (wallet.dailyActive) "Daily plan active until ${wallet.dailyExpiresAt.orEmpty()}" else "No daily plan", color = Palette.sub)
                Text(if (wallet.monthlyActive) "Monthly plan active until ${wallet.monthlyExpiresAt.orEmpty()}" else "No monthly plan", color = Palette.sub)
            }
        }
        OutlinedTextField(promoCode.value, { promoCode.value = it }, Modifier.fillMaxWidth(), label = { Text("Promo code") }, singleLine = true)
        OutlinedButton(
            onClick = {
                val entered = promoCode.value.trim()
                ioScope.launch { redeemPromo(walletClient, entered, context, scope, store, walletSnapshot, loadingWallet) }
            },
            enabled = promoCode.value.isNotBlank(),
        ) { Text("Redeem") }
        Text("Plans", style = MaterialTheme.typography.titleMedium, color = Palette.text)
        SubscriptionPlan.all().forEach { plan ->
            Row(Modifier.fillMaxWidth().selectable(selectedPlan.value == plan) { selectedPlan.value = plan }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = selectedPlan.value == plan, onClick = null)
                Text("${plan.name} — KES ${plan.price}", color = Palette.text)
            }
        }
        Button(
            onClick = {
                handleActivatePlanClick(ioScope, selectedPlan, activating, errorMessage, statusMessage, context, paySim, walletClient, store, walletSnapshot)
            },
            enabled = selectedPlan.value != null && !activating.value,
            modifier = Modifier.fillMaxWidth(),
        ) { ActivateButtonContent(activating, selectedPlan) }
        if (statusMessage.value.isNotBlank()) Text(statusMessage.value, color = Green)
        if (errorMessage.value.isNotBlank()) Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
        OutlinedButton(onClick = onAirtime, modifier = Modifier.fillMaxWidth()) { Text("Buy Airtime Token") }
    }
}

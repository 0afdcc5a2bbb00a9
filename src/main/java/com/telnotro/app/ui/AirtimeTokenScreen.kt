/*
 * Lets the user buy airtime for a fixed recipient by USSD, drawing on a credit wallet held in
 * Compose state. On click, the typed amount is parsed once and passed to the coordinator's start,
 * which either refuses or returns a transaction id and an updated wallet. The executor then runs
 * the USSD request in a coroutine, and the coordinator's finish turns that result into the final
 * wallet and transaction status. The executing flag locks the field and button from reservation
 * until finish has been applied.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnotro.app.execution.AirtimeTransactionCoordinator
import com.telnotro.app.execution.AirtimeUssdExecutor
import com.telnotro.app.features.TokenPlan
import com.telnotro.app.features.TokenWallet
import com.telnotro.app.model.TransactionStatus
import kotlinx.coroutines.launch

/**
 * Shared colour for the recipient number and the button background.
 */
private val AirtimeGreen = Green

@Composable
fun AirtimeTokenPurchaseScreen(
    subscriptionId: Int,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one executor and one coordinator for this screen across recompositions.
    val airtimeExecutor = remember { AirtimeUssdExecutor(context) }
    val coordinator = remember { AirtimeTransactionCoordinator() }
    val scope = rememberCoroutineScope()

    // Each reassignment of wallet recomposes the credit line below.
    var wallet by remember { mutableStateOf(TokenWallet(TokenPlan.NO_EXPIRY_CREDITS, 300, 300)) }
    var amount by remember { mutableStateOf("") }
    var statusText by remember { mutableStateOf("") }
    var executing by remember { mutableStateOf(false) }

    val target = "0700123456"

    Page("Buy Airtime Token", onBack) {
        Text("Airtime recipient", style = MaterialTheme.typography.titleMedium)
        Text(target, color = AirtimeGreen)
        Text("Available credits: ${wallet.remainingCredits} • Reserved: ${wallet.reservedCredits}", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it.filter(Char::isDigit) },
            label = { Text("Amount from 200 upward") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = !executing
        )
        Spacer(Modifier.height(12.dp))
        // Empty text, or digits too large for Int, give 0 here; "199" leaves the button disabled
        // and "200" enables it.
        val amountValue = amount.toIntOrNull() ?: 0
        Button(
            onClick = {
                // The amount was captured synchronously at click time. Do not read it inside the
                // coroutine; later edits must not retarget or change an in-flight transaction.
                amount.toIntOrNull()?.let { enteredAmount ->
                    val reservation = coordinator.start(wallet, enteredAmount, target)
                    // A null result from start means no reservation was made, so nothing is
                    // launched and executing stays false.
                    if (reservation == null) {
                        statusText = "No available transaction credits."
                    } else {
                        val localTransactionId = reservation.first
                        // The reserved wallet is shown right away, before the USSD call runs.
                        wallet = reservation.second
                        executing = true
                        statusText = "Starting airtime USSD…"
                        scope.launch {
                            val execution = airtimeExecutor.execute(enteredAmount, subscriptionId, target)
                            // The credit is consumed only on SUCCESSFUL/FAILED; pending keeps the reservation.
                            val outcome = coordinator.finish(localTransactionId, enteredAmount, wallet, execution)
                            wallet = outcome.wallet
                            // Any status other than SUCCESSFUL or FAILED is reported as pending.
                            statusText = when (outcome.transaction.status) {
                                TransactionStatus.SUCCESSFUL -> "SUCCESSFUL — ${outcome.carrierMessage}"
                                TransactionStatus.FAILED -> "FAILED — ${outcome.carrierMessage}"
                                else -> "PENDING — carrier response could not be confidently verified: ${outcome.carrierMessage}"
                            }
                            // Cleared only after the outcome is applied, which unlocks the field
                            // and allows another purchase.
                            executing = false
                        }
                    }
                }
            },
            enabled = !executing && amountValue >= 200,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = AirtimeGreen)
        ) {
            Text(if (executing) "Processing…" else "Buy Airtime")
        }
        Spacer(Modifier.height(12.dp))
        // Shows the request pattern with a literal AMOUNT placeholder, not the typed value.
        Text("USSD: *140*AMOUNT*$target#")
        if (statusText.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(statusText)
        }
        Spacer(Modifier.height(12.dp))
        Text("A credit is reserved before execution. It is consumed only after terminal Success or Failed; Pending keeps the reservation.", style = MaterialTheme.typography.bodySmall)
    }
}

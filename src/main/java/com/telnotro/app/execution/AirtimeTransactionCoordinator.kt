/*
 * Tracks an airtime purchase from token reservation to its recorded outcome. start() reserves a
 * token through the ledger and keeps the recipient under a new random id. finish() needs that id
 * to map the carrier result to a terminal state, settle the reservation and build the transaction
 * record.
 */
package com.telnotro.app.execution

import com.telnotro.app.features.TokenLedger
import com.telnotro.app.features.TokenWallet
import com.telnotro.app.features.TransactionTerminal
import com.telnotro.app.model.PaymentType
import com.telnotro.app.model.Transaction
import com.telnotro.app.model.TransactionStatus
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AirtimeTransactionCoordinator(private val ledger: TokenLedger = TokenLedger()) {

    // The recipient given to start(), by transaction id, for the record finish() makes.
    private val recipients = ConcurrentHashMap<String, String>()

    /**
     * Returns null and stores nothing when the ledger cannot reserve from the wallet; the returned
     * wallet is the reserved one that finish() should receive.
     */
    fun start(wallet: TokenWallet, amount: Int, recipient: String): Pair<String, TokenWallet>? {
        val reserved = ledger.reserveForTransaction(wallet) ?: return null
        val transactionId = UUID.randomUUID().toString()
        recipients[transactionId] = recipient
        return transactionId to reserved
    }

    fun finish(
        transactionId: String,
        amount: Int,
        wallet: TokenWallet,
        carrierResult: AirtimeUssdResult
    ): AirtimeExecutionOutcome {
        // A dialed code alone is not success: only a response the interpreter confirms counts as
        // success, and any other response is recorded as pending.
        val terminal = when (carrierResult) {
            is AirtimeUssdResult.Success -> {
                if (CarrierResponseInterpreter.isConfirmedSuccess(carrierResult.response)) TransactionTerminal.SUCCESS
                else TransactionTerminal.PENDING
            }
            is AirtimeUssdResult.Failure -> TransactionTerminal.FAILED
        }
        val updatedWallet = ledger.resolveTransaction(wallet, terminal)
        val status = when (terminal) {
            TransactionTerminal.SUCCESS -> TransactionStatus.SUCCESSFUL
            TransactionTerminal.FAILED -> TransactionStatus.FAILED
            TransactionTerminal.PENDING -> TransactionStatus.PENDING
            // Cancelled has no status of its own and is recorded as pending.
            TransactionTerminal.CANCELLED -> TransactionStatus.PENDING
        }
        val message = when (carrierResult) {
            is AirtimeUssdResult.Success -> carrierResult.response
            is AirtimeUssdResult.Failure -> carrierResult.message
        }
        // Removing the recipient frees its entry; an id not stored here, or finished twice, gives
        // an empty recipient.
        return AirtimeExecutionOutcome(
            transaction = Transaction(transactionId, null, recipients.remove(transactionId).orEmpty(), amount, PaymentType.MPESA, status, "AIRTIME", System.currentTimeMillis()),
            wallet = updatedWallet,
            carrierMessage = message
        )
    }
}

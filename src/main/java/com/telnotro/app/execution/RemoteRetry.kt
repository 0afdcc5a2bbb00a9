package com.telnotro.app.execution

import android.content.Context
import com.telnotro.app.BuildConfig
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.LiveTransactionClient
import com.telnotro.app.transactions.BulkRetry
import com.telnotro.app.transactions.runExpressRetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Reruns a transaction on request from the portal, reports the verdict through {@link ResultReporter}
 * and returns the answer the portal stores.
 */
object RemoteRetry {

    /**
     * Why a transaction may not be re-dialed, or null if it may: it is refused when its status is already
     * SUCCESSFUL or when it has no customer number to dial for.
     */
    fun refusal(status: String?, phone: String?): String? = when {
        // Status is checked first, so a successful transaction with no number is refused as
        // already successful.
        status.equals("SUCCESSFUL", ignoreCase = true) -> "This transaction is already successful"
        phone.isNullOrBlank()                          -> "This transaction has no customer number to dial for"
        else                                           -> null
    }

    /**
     * Re-run a transaction and report the verdict as a normal transaction, returning the answer and the
     * {@code result} body the portal should store.
     */
    fun run(context: Context, code: String): RemoteOutcome {
        val store = LocalStore(context)
        val client = LiveTransactionClient(
            BuildConfig.TELNOTRO_BASE_URL, "", context
        )

        // Only a transaction the phone still lists can be retried.
        val tx = client.fetch(500, false).firstOrNull { it.providerCode == code }
        if (tx == null)
            return RemoteOutcome("REJECTED", null,
                "The phone does not have this transaction")

        refusal(tx.status, tx.customerPhone)?.let {
            return RemoteOutcome("REJECTED", null, it)
        }

        // Match the cached offer by id, name or code. Dial its executable code, else the order's own
        // offerCode, else the raw USSD code.
        val cached = store.cachedOffers()
        val offer  = cached.firstOrNull {
            // The first cached offer matching id, name or code exactly wins; a loose name-contains
            // match is taken only when none does.
            it.id == tx.offerName
                || it.name.equals(tx.offerName, ignoreCase = true)
                || it.code == tx.offerCode
        } ?: cached.firstOrNull { !tx.offerName.isNullOrBlank() && it.name.contains(tx.offerName!!, ignoreCase = true) }
        // A blank offerCode is skipped in favour of the raw USSD code.
        val ussd   = offer?.executableCode
            ?: tx.offerCode?.takeIf { it.isNotBlank() } ?: tx.ussdCode
        // The answer is always SUCCESSFUL because the request was handled; the transaction's own
        // verdict goes in transaction_status.
        val toLive = { state: String, text: String ->
            RemoteOutcome("SUCCESSFUL", mapOf(
                "transaction_code"   to code,
                "transaction_status" to state,
                "ussd_response"      to text,
                "offer_name"         to (offer?.name ?: tx.offerName ?: ""),
                "customer_phone"     to (tx.customerPhone ?: ""),
                "amount"             to tx.amount
            ))
        }

        // Advanced mode finishes the retry in the background, so only a pending answer can be given here.
        if (store.loadSettings().advancedMode) {
            // A non-null result explains why the retry could not start and is answered as FAILED
            // with no result body.
            val missing = BulkRetry.startAdvancedFor(context, tx)
            return if (missing != null) RemoteOutcome("FAILED", null, missing)
            else toLive("PENDING", "Retry started in Advanced mode. The result will show on the transaction when the session ends.")
        }

        // This blocks the caller until the dial, log, chain and report have all finished.
        return runBlocking(Dispatchers.IO) {
            // With no matched offer, SIM 0 is dialed. The Express retry (dial, log, chain when an
            // offer matched and there is a customer number, report) is the one the Transaction
            // Center runs.
            val retried = runExpressRetry(context, store, ussd, tx.customerPhone, offer?.dialingSim ?: 0, code, offer)
            toLive(retried.state, retried.evidence)
        }
    }
}

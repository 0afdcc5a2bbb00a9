package com.telnotro.app.execution

import android.content.Context
import android.util.Log
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupPage
import com.telnotro.app.offline.OfflineRunner
import com.telnotro.app.sms.ParsedPayment
import com.telnotro.app.sms.SmsActivityLog
import com.telnotro.app.sms.SmsPipeline
import com.telnotro.app.transactions.ResultReporter
import com.telnotro.app.transactions.TransactionEvents
import com.telnotro.app.utils.UssdPattern
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs enabled auto top-ups on this phone.
 *
 * Top-up rules held on the phone are offered each new payment through
 * [considerOffline], and the ones that are ready are dialed on the next tick.
 * The dial goes through [OfflineRunner.dial], like any other purchase.
 *
 * [deliverReady] also claims and dials the top-ups the backend has ready for
 * this device.
 */
object AutoTopupRunner {
    private const val TAG = "AutoTopupRunner"
    private val busy = AtomicBoolean(false)

    /** Starts one delivery pass in the background, unless one is already running. */
    fun tick(context: Context) {
        // Only one pass runs at a time. A tick that arrives while a pass is busy is dropped, not
        // queued, so it relies on a later tick.
        if (!busy.compareAndSet(false, true)) return
        // The application context is taken so the background pass does not hold on to the caller's
        // context.
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                deliverReady(app)
            } catch (e: Exception) {
                Log.w(TAG, "delivery failed: ${e.message}")
            } finally {
                // Reset in finally so a failed pass does not block every later tick.
                busy.set(false)
            }
        }
    }

    /**
     * A payment was just stored; offer it to the top-up rules held on this
     * phone and, if one took it, log it and start a tick.
     */
    fun considerOffline(
        context: Context,
        store: LocalStore,
        code: String,
        amount: Int,
        phone: String,
    ) {
        // A missing or unparseable cached page gives an empty watch list instead of stopping the
        // payment.
        val watching = runCatching {
            store.cachedTopupPage()?.let { TopupPage.parse(it).watching }
        }.getOrNull().orEmpty()
        // Seed offers are left out; only the synced catalogue is considered.
        val offers = store.cachedOffers().filterNot { it.syncState == "seed" }
        // A null result or an exception means no rule took this payment, so nothing is logged and
        // no tick starts.
        runCatching {
            store.localTopups().consider(offers, code, amount, phone, watching)
        }.getOrNull() ?: return

        SmsActivityLog.add(
            context, "AUTO TOP-UP", "AUTO_TOPUP",
            "$code: KSh $amount added to the top-up of $phone (saved on this phone)",
        )

        TransactionEvents.notifyChanged()
        tick(context)
    }

    /**
     * Pushes a pending enabled state to the backend, then dials the top-ups
     * held on this phone that are ready.
     */
    internal suspend fun deliverLocal(context: Context, store: LocalStore) {
        if (!store.serviceOn()) return

        val topups = store.localTopups()

        // The enabled state has not reached the backend yet; send it and
        // clear the pending flag once that worked.
        if (topups.enabledPending()) {
            val token = AuthStore(context).load()?.token
            // Without a token the pending flag stays set, so the next pass tries again.
            if (!token.isNullOrBlank()) {
                val ok = runCatching {
                    AutoTopupClient(
                        com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL, token,
                    ).setEnabled(topups.enabled())
                }.isSuccess
                // Only a successful call clears the pending flag. A failed call leaves it set for
                // a retry on the next pass.
                if (ok) topups.setEnabled(topups.enabled(), false)
            }
        }

        // In advanced mode, wait until the accessibility service is idle.
        if (store.loadSettings().advancedMode &&
            !TelnoTroAccessibilityService.isIdle()) return

        for (ready in topups.claimReady()) {
            val offer = store.cachedOffers().firstOrNull { it.id == ready.offerId }
            val phone = UssdPattern.normalizePhone(ready.phone)
            if (offer == null || phone == null) {
                // Nothing to dial, so record it as failed.
                topups.onResult(
                    ready.code, "FAILED",
                    "The offer or the customer's number is not usable on this phone, so nothing was dialed.",
                )
                continue
            }

            // Share the pipeline's ledger, so the same payment is not dialed
            // a second time.
            val claimed = SmsPipeline.ledger(context).claim("exec:${ready.code.uppercase()}")
            // Already claimed elsewhere on this phone: skipped without recording a result here.
            if (!claimed) continue

            // The amount is the offer's price, not the sum of the payments the rule collected.
            val payment = ParsedPayment(
                transactionCode = ready.code,
                amount = offer.price,
                customerPhone = ready.phone,
                normalizedPhone = phone,
                customerName = null,
                sender = "MPESA",
                paymentType = "MPESA",
                rawMessage = "Auto top-up for ${offer.name}",
            )

            SmsActivityLog.add(
                context, "AUTO TOP-UP", "AUTO_TOPUP",
                "${ready.code}: full amount received, dialing '${offer.name}' from the phone",
            )
            // Every ready top-up was claimed above, so in advanced mode each one waits for the
            // accessibility service to be idle again, as the dial before it may still be running.
            while (store.loadSettings().advancedMode && !TelnoTroAccessibilityService.isIdle()) delay(100)
            OfflineRunner.dial(context, store, payment, offer, phone, "AUTO_TOPUP")
        }
    }

    /**
     * Runs the local rules, then claims and dials the top-ups the backend has
     * ready, reporting an outcome for those that cannot be dialed.
     */
    internal suspend fun deliverReady(context: Context) {
        val store = LocalStore(context)

        // Local rules first; they need no network.
        deliverLocal(context, store)

        // Without a device token only the local rules run. They already ran above, before this
        // check.
        val deviceToken = store.deviceToken()?.takeUnless { it.isBlank() } ?: return
        if (!store.serviceOn()) return

        val client = AutoTopupClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL, null, deviceToken)
        // A failed request counts as an empty list, so the pass ends quietly.
        val ready = runCatching { client.ready() }.getOrNull().orEmpty()

        for (code in ready) {
            // Re-checked each time: the previous dial may still be running.
            if (store.loadSettings().advancedMode &&
                !TelnoTroAccessibilityService.isIdle()) return

            // Re-read on each loop, so an offer cached while an earlier dial ran is found.
            val offers = store.cachedOffers()
            // A failed or empty claim skips this code without reporting anything.
            val work = runCatching { client.claim(code) }.getOrNull() ?: continue

            val offer = offers.firstOrNull { it.id == work.offerId }
            if (offer == null) {
                ResultReporter.reportByCode(
                    context, work.transactionCode, "FAILED",
                    "The selected offer is not on this phone yet, so it was not dialed.",
                )
                continue
            }

            // Share the ledger the rest of the pipeline writes to, so a
            // payment already being dialed from its SMS is not dialed again.
            // The key uses the upper-cased code.
            val claimed = SmsPipeline.ledger(context)
                .claim("exec:${work.transactionCode.uppercase()}")
            if (!claimed) {
                // Already claimed on this phone: report whatever outcome was
                // recorded locally for the code.
                store.localTopups().finished(work.transactionCode)?.let { (outcome, message) ->
                    ResultReporter.reportByCode(context, work.transactionCode, outcome, message)
                }
                continue
            }

            // Checked after the ledger claim, so a code claimed here can still end up FAILED.
            val phone = UssdPattern.normalizePhone(work.phone)
            if (phone == null) {
                ResultReporter.reportByCode(
                    context, work.transactionCode, "FAILED",
                    "The customer's number is not a usable mobile number, so nothing was dialed.",
                )
                continue
            }

            val payment = ParsedPayment(
                transactionCode = work.transactionCode,
                amount = offer.price,
                customerPhone = work.phone,
                normalizedPhone = phone,
                customerName = null,
                sender = "MPESA",
                paymentType = "MPESA",
                rawMessage = "Auto top-up for ${offer.name}",
            )

            SmsActivityLog.add(
                context, "AUTO TOP-UP", "AUTO_TOPUP",
                "${work.transactionCode}: full amount received, dialing '${offer.name}'",
            )
            OfflineRunner.dial(context, store, payment, offer, phone, source = "AUTO_TOPUP")
        }
    }
}

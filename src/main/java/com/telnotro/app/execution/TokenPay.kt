package com.telnotro.app.execution

import android.content.Context

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Token purchases race two independent completion signals:
 *
 *  - the M-PESA confirmation SMS, and
 *  - the dialler's own reply.
 *
 * A confirmation SMS ends the race as a success. An accepted dialler reply
 * ends it too; any other reply ends it as that outcome, except a timeout,
 * which still gives the SMS a short grace period.
 */
object TokenPay {

    const val AFTER_SILENCE_MS = 25_000L
    const val SMS_WAIT_MS = 90_000L

    /**
     * coroutineScope only returns once both async tasks have finished or been cancelled, so
     * neither outlives the purchase.
     */
    suspend fun pay(context: Context, amount: Int, line: Int): UssdOutcome = coroutineScope {
        // Captured before either task starts and passed to the SMS wait as its starting time.
        val since = System.currentTimeMillis()

        val sms = async(Dispatchers.IO) {
            PaymentWatch.await(context, amount, since, SMS_WAIT_MS)
        }
        val dial = async(Dispatchers.IO) {
            UssdRunner.runExpress(context, TokenPayment.code(amount), null, line, true)
        }
        race(sms, dial)
    }

    private suspend fun race(
        sms: Deferred<String?>,
        dial: Deferred<UssdOutcome>,
    ): UssdOutcome {
        // When the dialler timed out: the moment that was first seen.
        var silentSince = 0L
        while (true) {
            // An SMS wait that finished with null does not end the race; the dialler's reply still
            // decides.
            if (sms.isCompleted) {
                sms.await()?.let {
                    dial.cancel()
                    return UssdOutcome.Success(it)
                }
            }
            if (dial.isCompleted) {
                val outcome = dial.await()
                if (TokenPayment.accepted(outcome)) {
                    sms.cancel()
                    return outcome
                }
                if (outcome is UssdOutcome.Failed && outcome.reason == UssdFailureReason.TIMED_OUT) {
                    // Only the first timeout sighting is recorded, so the 25 s grace runs from
                    // then and not from each pass.
                    if (silentSince == 0L) {
                        silentSince = System.currentTimeMillis()
                    }
                    // Keep waiting for the SMS for a while after the dialler went silent.
                    if (System.currentTimeMillis() - silentSince > AFTER_SILENCE_MS || sms.isCompleted) {
                        // A finished SMS wait here can only be null, since a message would have
                        // returned above, so waiting longer gains nothing.
                        sms.cancel()
                        return outcome
                    }
                } else {
                    sms.cancel()
                    return outcome
                }
            }
            // Polling means an outcome is acted on up to 300 ms after it arrives.
            delay(300)
        }
    }
}

/*
 * Sends the fixed balance USSD code on one SIM and turns the carrier's reply into an
 * AirtimeUssdResult. checkBalance first makes one callback request through runOnce, which limits
 * askCarrier to 40 seconds. If that request fails for a reason other than permission, checkBalance
 * asks the accessibility service to read the reply off the screen. If the screen read gives no
 * reply, it waits three seconds and makes one more callback request. askCarrier turns
 * TelephonyManager's callback into a suspending call.
 */
package com.telnotro.app.execution

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Runs the operator's balance USSD (`*144#`) to answer a user's balance query,
 * fully locally, with the fixed balance code and no PIN / chain.
 */
class BalanceUssdExecutor(private val context: Context) {

    suspend fun checkBalance(subscriptionId: Int): AirtimeUssdResult {
        val plain = runOnce(subscriptionId)
        // Any result that is not a Failure is returned as it is, so later steps run only after a
        // failed first attempt.
        if (plain !is AirtimeUssdResult.Failure) return plain
        // Callback-USSD failed; read the carrier's reply off the screen via the
        // accessibility service instead.
        // Screen reading cannot help without permission, so these failures return at once. The
        // check matches message prefixes, so rewording the failure text in askCarrier turns off
        // this early return.
        if (
            plain.message.startsWith("Phone permission") ||
            plain.message.startsWith("USSD execution requires")
        ) {
            return plain
        }

        // The screen read uses the same code and SIM as the callback request.
        val read =
            TelnoTroAccessibilityService.readReply(
                context,
                code = CODE,
                subscriptionId = subscriptionId,
            )
        if (read is ScreenRead.Reply) {
            // The screen text goes through ScreenReply.clean before it is wrapped as a success.
            return AirtimeUssdResult.Success(ScreenReply.clean(read.text))
        }

        // The second request's result is returned whatever it is, with no second screen read. In
        // the worst case that is 40 s + screen read + 3 s + 40 s.
        delay(3_000)
        return runOnce(subscriptionId)
    }

    /**
     * A timeout gives null, which becomes a Failure. The timeout also cancels askCarrier's pending
     * continuation.
     */
    private suspend fun runOnce(subscriptionId: Int): AirtimeUssdResult =
        withTimeoutOrNull(TIMEOUT_MS) { askCarrier(subscriptionId) }
            ?: AirtimeUssdResult.Failure("No reply from the network. Try again")

    @SuppressLint("MissingPermission")
    private suspend fun askCarrier(subscriptionId: Int): AirtimeUssdResult {
        // The permission check runs before any telephony call. Its message begins with "Phone
        // permission", which checkBalance matches to skip the screen read.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return AirtimeUssdResult.Failure("Phone permission is required to run USSD")
        }
        val base = context.getSystemService(TelephonyManager::class.java)
            ?: return AirtimeUssdResult.Failure("Telephony service unavailable")
        // runCatching turns any exception from createForSubscriptionId into the unavailable-SIM
        // failure.
        val tm = runCatching { base.createForSubscriptionId(subscriptionId) }.getOrNull()
            ?: return AirtimeUssdResult.Failure("Selected SIM is unavailable")

        return suspendCancellableCoroutine { cont ->
            val callback =
                object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        telephonyManager: TelephonyManager,
                        request: String,
                        response: CharSequence,
                    ) {
                        // The isActive guard stops a callback from resuming a continuation that a
                        // timeout has cancelled or that another path has already resumed.
                        if (cont.isActive) cont.resume(AirtimeUssdResult.Success(response.toString()))
                    }

                    override fun onReceiveUssdResponseFailed(
                        telephonyManager: TelephonyManager,
                        request: String,
                        failureCode: Int,
                    ) {
                        if (cont.isActive) cont.resume(
                            AirtimeUssdResult.Failure("Carrier rejected/failed the USSD request (code $failureCode)")
                        )
                    }
                }
            try {
                // A Handler on the main looper delivers the callbacks on the main thread.
                tm.sendUssdRequest(CODE, callback, Handler(context.mainLooper))
            } catch (t: Throwable) {
                // Any Throwable thrown while sending, such as a SecurityException, ends the wait
                // as a Failure that carries its message.
                if (cont.isActive) {
                    cont.resume(AirtimeUssdResult.Failure("Could not send the balance request: ${t.message}"))
                }
            }
        }
    }

    companion object {
        const val CODE = "*144#"
        /**
         * This limit applies to each runOnce call separately.
         */
        const val TIMEOUT_MS = 40_000L
    }
}

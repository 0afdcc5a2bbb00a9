package com.telnotro.app.execution

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.utils.ExpressUssd
import com.telnotro.app.utils.ResolvedUssd
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Runs USSD code via the public `TelephonyManager.sendUssdRequest()` API (API 26+) and
 * delivers a structured [UssdOutcome] whether the carrier replies or not. When the carrier
 * refuses the API outright, the reply is read off the screen instead.
 *
 * Each call targets the chosen SIM subscription explicitly.
 */
class ExpressUssdExecutor(private val context: Context) {

    /**
     * Execute `*…#` on [subscriptionId] and parse the carrier response against [resolved].
     *
     * @param fullCode        full USSD string including leading `*` and trailing `#`
     * @param resolved        the provider's response rules (see [ResolvedUssd])
     * @param subscriptionId  the customer's chosen SIM
     * @param timeoutMs       how long to wait for a carrier response before
     *                        [UssdFailureReason.TIMED_OUT]
     */
    suspend fun run(
        fullCode: String,
        resolved: ResolvedUssd,
        subscriptionId: Int,
        timeoutMs: Long = 45_000,
    ): UssdOutcome {
        // A missing CALL_PHONE grant is reported as CARRIER_ERROR with an empty response, and
        // nothing is sent.
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.CALL_PHONE,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return UssdOutcome.Failed(
                UssdFailureReason.CARRIER_ERROR, "", "Phone permission is required to run USSD",
            )
        }
        val telephony = context.getSystemService(TelephonyManager::class.java)
            ?: return UssdOutcome.Failed(
                UssdFailureReason.NETWORK_UNAVAILABLE, "", "Telephony service unavailable",
            )
        // An invalid or removed subscription id makes this throw. That case is reported as
        // NETWORK_UNAVAILABLE.
        val perSubManager = runCatching { telephony.createForSubscriptionId(subscriptionId) }
            .getOrElse {
                return UssdOutcome.Failed(
                    UssdFailureReason.NETWORK_UNAVAILABLE, "",
                    "Selected SIM is unavailable",
                )
            }
        // Set when the API refuses the request or the call throws (as opposed to no reply
        // arriving): only then is the reply read off the screen.
        var apiDeclined = false
        // On timeout this yields null and the pending continuation is cancelled. A late callback
        // then finds it inactive and is dropped; null becomes TIMED_OUT below.
        val outcome = withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<UssdOutcome> { cont ->
                try {
                    // Callbacks are posted to the main looper, so they run on the main thread.
                    perSubManager.sendUssdRequest(
                        fullCode,
                        object : TelephonyManager.UssdResponseCallback() {
                            override fun onReceiveUssdResponse(
                                telephonyManager: TelephonyManager,
                                request: String,
                                response: CharSequence,
                            ) {
                                // The isActive guard stops a second resume, e.g. a reply after the
                                // timeout or after a failure.
                                if (cont.isActive) cont.resume(
                                    ExpressUssd.evaluate(resolved, response.toString()),
                                )
                            }
                            override fun onReceiveUssdResponseFailed(
                                telephonyManager: TelephonyManager,
                                request: String,
                                failureCode: Int,
                            ) {
                                // The flag is set before resuming, so it is already true when the
                                // code after withTimeoutOrNull reads it.
                                apiDeclined = true
                                if (cont.isActive) cont.resume(
                                    ExpressUssd.evaluateFailureCode(failureCode),
                                )
                            }
                        },
                        Handler(Looper.getMainLooper()),
                    )
                } catch (e: Throwable) {
                    // A throwing send counts as a refusal, so the screen fallback below also
                    // covers it.
                    apiDeclined = true
                    if (cont.isActive) cont.resume(
                        UssdOutcome.Failed(
                            UssdFailureReason.CARRIER_ERROR, "",
                            "Could not send USSD: ${e.message}",
                        ),
                    )
                }
            }
        }
        // The API was refused (not merely silent): before reporting failure, try to read the
        // carrier's reply off the screen.
        if (apiDeclined && outcome is UssdOutcome.Failed) {
            // Reply text is cleaned and parsed as usual. Sent becomes Unverified so the order is
            // not treated as failed and redialed. NotSent keeps the API's failure.
            return when (val read = TelnoTroAccessibilityService.readReply(
                context, fullCode, subscriptionId,
            )) {
                is ScreenRead.Reply -> ExpressUssd.evaluate(resolved, ScreenReply.clean(read.text))
                is ScreenRead.Sent -> UssdOutcome.Unverified(
                    "",
                    "Dialed on the screen; the carrier's answer could not be read. " +
                        "Check the SMS before dialing again",
                )
                is ScreenRead.NotSent -> outcome
            }
        }
        // The seconds value uses integer division: 45_000 ms reads "45s", and 1_500 ms reads "1s".
        return outcome ?: UssdOutcome.Failed(
            UssdFailureReason.TIMED_OUT, "", "No USSD reply within ${timeoutMs / 1000}s",
        )
    }
}

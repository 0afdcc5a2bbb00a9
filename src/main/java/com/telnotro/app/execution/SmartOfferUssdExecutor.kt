/*
 * Sends one USSD request taken from a route config on a chosen SIM and suspends until the carrier
 * answers. start first checks the CALL_PHONE permission, then validates the "dial_code" value,
 * then gets a TelephonyManager bound to the subscription. It then turns the callback from
 * sendUssdRequest into a suspending result. Each early problem returns a Failure instead of
 * throwing.
 */
package com.telnotro.app.execution

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class SmartOfferUssdExecutor(
    private val context: Context
) {
    @SuppressLint("MissingPermission")
    suspend fun start(
        routeConfig: JSONObject,
        subscriptionId: Int
    ): SmartOfferUssdResult {
        // This runtime check is why the MissingPermission lint warning can be suppressed on the
        // function.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return SmartOfferUssdResult.Failure(
                message = "Phone permission is required to run USSD"
            )
        }

        // optString gives an empty string for a missing key, so a missing code fails the blank
        // check below.
        val dialCode = routeConfig.optString("dial_code")
            .trim()

        // Only codes shaped like "*...#" pass: "*123#" proceeds, while "123#" or "*123" return
        // Failure.
        if (
            dialCode.isBlank() ||
            !dialCode.startsWith("*") ||
            !dialCode.endsWith("#")
        ) {
            return SmartOfferUssdResult.Failure(
                message = "Smart Offer has no valid initial USSD dial code"
            )
        }

        val telephonyManager = context.getSystemService(
            TelephonyManager::class.java
        ) ?: return SmartOfferUssdResult.Failure(
            message = "Telephony service unavailable"
        )

        // runCatching turns any exception from createForSubscriptionId into null, which is
        // reported as an unavailable SIM.
        val ussdManager = runCatching {
            telephonyManager.createForSubscriptionId(subscriptionId)
        }.getOrNull()
            ?: return SmartOfferUssdResult.Failure(
                message = "Selected SIM is unavailable"
            )

        // The Handler delivers both callbacks on the main looper, and the coroutine stays
        // suspended until one of them resumes it.
        return suspendCancellableCoroutine { continuation ->
            ussdManager.sendUssdRequest(
                dialCode,
                object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        telephonyManager: TelephonyManager,
                        request: String,
                        response: CharSequence
                    ) {
                        // The isActive guard skips resuming a coroutine that was already
                        // cancelled.
                        if (continuation.isActive) {
                            continuation.resume(
                                SmartOfferUssdResult.Success(
                                    response = response.toString()
                                )
                            )
                        }
                    }

                    override fun onReceiveUssdResponseFailed(
                        telephonyManager: TelephonyManager,
                        request: String,
                        failureCode: Int
                    ) {
                        if (continuation.isActive) {
                            continuation.resume(
                                SmartOfferUssdResult.Failure(
                                    message = "Carrier USSD failure code $failureCode"
                                )
                            )
                        }
                    }
                },
                Handler(context.mainLooper)
            )
        }
    }
}

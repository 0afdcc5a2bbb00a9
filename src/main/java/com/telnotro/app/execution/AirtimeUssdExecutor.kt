/*
 * Dials an airtime USSD code on a chosen SIM, trying a direct call first and opening the dialer if
 * that launch throws. Success only means an activity was started, not that the carrier accepted
 * the request.
 */
package com.telnotro.app.execution

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

class AirtimeUssdExecutor(private val context: Context) {

    suspend fun executeCode(ussdCode: String, subscriptionId: Int): AirtimeUssdResult {
        if (ussdCode.isBlank()) return AirtimeUssdResult.Failure("Invalid USSD code")

        // This runs before the permission check, so it happens even when the run then fails for
        // lack of permission.
        UssdCleanup.hold(90_000)

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return AirtimeUssdResult.Failure("Phone permission is required to run USSD")
        }

        return runCatching {
            // Uri.fromParts encodes the code, so '#' reaches the dialer instead of starting a URI
            // fragment.
            val intent = Intent(Intent.ACTION_CALL, Uri.fromParts("tel", ussdCode, null)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Pin the call to the chosen SIM subscription
                putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", subscriptionId)
                putExtra("subscription", subscriptionId)
            }
            context.startActivity(intent)
            AirtimeUssdResult.Success("USSD dialed immediately via SIM subscription $subscriptionId")
        }.getOrElse {
            // The fallback only opens the dialer with the code filled in, so the user must still
            // press call; this needs no CALL_PHONE permission.
            runCatching {
                val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", ussdCode, null)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                AirtimeUssdResult.Success("Opened dialer for USSD")
            }.getOrElse { e ->
                AirtimeUssdResult.Failure("Execution failed: ${e.message}")
            }
        }
    }

    suspend fun execute(amount: Int, subscriptionId: Int, recipient: String): AirtimeUssdResult {
        // For amount 50 and recipient 0700000000 the code is *140*50*0700000000#; neither value is
        // checked here.
        return executeCode("*140*${amount}*${recipient}#", subscriptionId)
    }
}

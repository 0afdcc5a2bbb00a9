/*
 * Stand-in for the phone's USSD API: a Robolectric shadow of TelephonyManager (Robolectric has
 * no sendUssdRequest) that hands the request to [CarrierNetwork] and answers through the app's
 * callback on the app's handler, as the phone does: the network's reply text, or
 * USSD_RETURN_FAILURE when the request was lost. Register it with
 * `@Config(shadows = [ShadowCarrierTelephonyManager::class])` and call [install] for the SIM.
 */
package stubs.carrier

import android.content.Context
import android.os.Handler
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowTelephonyManager

/** Robolectric's TelephonyManager shadow plus the carrier's answer to `sendUssdRequest`. */
@Implements(TelephonyManager::class)
class ShadowCarrierTelephonyManager : ShadowTelephonyManager() {

    @RealObject private lateinit var manager: TelephonyManager

    @Implementation
    protected fun sendUssdRequest(ussdRequest: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        // No CALL_PHONE permission is checked here, whereas the real sendUssdRequest throws
        // SecurityException without it.
        val screen = CarrierNetwork.dial(ussdRequest).screen
        handler.post {
            if (screen.lost) {
                callback.onReceiveUssdResponseFailed(manager, ussdRequest, TelephonyManager.USSD_RETURN_FAILURE)
            } else {
                callback.onReceiveUssdResponse(manager, ussdRequest, screen.text)
            }
        }
    }

    companion object {
        /** The SIM's subscription id; it sits in slot 0 (the app's SIM 1). */
        const val SUBSCRIPTION_ID = 1

        /** Puts the carrier's SIM in the phone: one active subscription with its own TelephonyManager. */
        fun install(context: Context) {
            val subscriptions = context.getSystemService(SubscriptionManager::class.java)
            shadowOf(subscriptions).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                    .setId(SUBSCRIPTION_ID).setSimSlotIndex(0).setCarrierName("Carrier").setDisplayName("Carrier")
                    .buildSubscriptionInfo(),
            )
            ShadowSubscriptionManager.setDefaultSubscriptionId(SUBSCRIPTION_ID)
            val telephony = context.getSystemService(TelephonyManager::class.java)
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(SUBSCRIPTION_ID, telephony)
        }
    }
}

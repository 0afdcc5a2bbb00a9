/*
 * Stand-in for the part of the phone's SMS service that Robolectric's SmsManager shadow lacks:
 * `divideMessage`, which on a phone asks the radio's SMS service how a text splits into parts and
 * under Robolectric throws "Sms is not supported". It splits as GSM does (160 characters, or 153
 * per part when concatenated; 70/67 when a character is outside the 7-bit alphabet); sending
 * and reading back stay with Robolectric's `ShadowSmsManager`, which this extends. Tests name it in
 * `@Config(shadows = [SmsManagerStandIn::class])`.
 */
package stubs.sms

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** Robolectric's SmsManager shadow plus the GSM split of a text into parts. */
@Implements(SmsManager::class)
class SmsManagerStandIn : ShadowSmsManager() {

    @Implementation
    protected fun divideMessage(text: String?): ArrayList<String> {
        // A null text gives one empty part here, where SmsManager throws IllegalArgumentException.
        val body = text.orEmpty()
        val gsm = body.all { IncomingSms.isGsm7(it) }
        val single = if (gsm) 160 else 70
        if (body.length <= single) return arrayListOf(body)
        return ArrayList(body.chunked(if (gsm) 153 else 67))
    }
}

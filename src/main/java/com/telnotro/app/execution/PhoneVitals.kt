/*
 * Pure functions that turn raw phone readings into dashboard vitals: whether USSD can be sent and
 * why not, the battery percent, and a coarse network generation.
 */
package com.telnotro.app.execution

/**
 * Pure derivations for the phone-health vitals the dashboard shows. Kept here
 * (no Android classes) so the SIM / network / battery logic lives in
 * Android-free functions instead of inside the UI.
 */
object PhoneVitals {

    data class Ussd(val available: Boolean, val note: String?)

    /**
     * Whether USSD sending is available, and a one-line reason if not. Gates are
     * checked in a fixed precedence order.
     */
    fun ussd(
        simPresent: Boolean,
        busy: Boolean,
        advanced: Boolean,
        accessibilityOn: Boolean,
        paused: Boolean,
        portalOn: Boolean,
    ): Ussd = when {
        /**
         * The first failing gate wins, so a phone with no SIM that is also busy shows only the SIM
         * note.
         */
        !simPresent -> Ussd(false, "No active SIM")
        !portalOn -> Ussd(false, "E.bingwa portal is off")
        busy -> Ussd(false, "Busy with another request")
        // Only advanced mode needs the Accessibility Service to be enabled.
        advanced && !accessibilityOn -> Ussd(false, "Accessibility Service is off")
        /**
         * Paused still reports available, but it carries a note so the dashboard can show why
         * nothing is sent.
         */
        paused -> Ussd(true, "Transactions are paused")
        else -> Ussd(true, null)
    }

    /** Battery percent 0..100, or null when the broadcast reports no level/scale. */
    fun percent(level: Int, scale: Int): Int? =
        if (level < 0 || scale <= 0) null else (level * 100 / scale).coerceIn(0, 100)

    /**
     * Map a [android.telephony.TelephonyManager] network-type constant to a coarse
     * generation, or null when the type isn't recognised.
     */
    fun generation(networkType: Int): String? = when (networkType) {
        // Any value not listed in these branches returns null.
        1, 2, 4, 7, 11, 16 -> "2G"
        3, 5, 6, 8, 9, 10, 12, 14, 15, 17 -> "3G"
        13, 19 -> "4G"
        20 -> "5G"
        else -> null
    }
}

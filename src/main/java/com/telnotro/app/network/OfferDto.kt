package com.telnotro.app.network

/**
 * The required fields alone give an active, Available, synced offer dialing on SIM 1.
 */
data class OfferDto(
    val id: String,
    val code: String,
    val name: String,
    val price: Int,
    val product: String,
    val validity: String = "1 day",
    val buyRule: String = "Manual",
    val active: Boolean = true,
    val commission: Double = 0.0,
    val status: String = "Available",
    val dialingSim: Int = 1,
    // Sync state (see OfferSync): synced / pending_create / pending_update /
    // legacy / seed.
    val syncState: String = "synced",
    // USSD pattern to dial instead of [code]. Blank for fixed-code offers,
    // which dial [code] verbatim.
    val ussdPattern: String = "",
    // Links this offer to its Smart Offer. Blank for ordinary offers.
    val smartOfferId: String = "",
    // Route configuration text; blank by default.
    val routeConfig: String = ""
) {
    /**
     * A whitespace-only smartOfferId means an ordinary offer; the same blank test makes
     * executableCode fall back to code.
     */
    val isSmartOffer: Boolean get() = smartOfferId.isNotBlank()

    /** The code to dial: the USSD pattern when set, otherwise [code]. */
    val executableCode: String get() = ussdPattern.ifBlank { code }
}

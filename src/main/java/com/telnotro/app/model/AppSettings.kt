/*
 * Holds all app settings as one immutable value. Every field has a default, so AppSettings() gives
 * a complete default configuration, and changes are made through copy.
 */
package com.telnotro.app.model

/**
 * SIM choices are stored as plain Ints (ussdSim and autoReplySim default to 1) next to per-SIM
 * Boolean flags. Both sender sets are Sets, so duplicate phone strings collapse.
 */
data class AppSettings(
    val ownerName: String = "",

    val receiveOnSim1: Boolean = true,
    val receiveOnSim2: Boolean = true,

    val ussdSim: Int = 1,
    val ussdBoth: Boolean = true,

    val sendAutoRepliesSim1: Boolean = true,
    val sendAutoRepliesSim2: Boolean = false,
    val autoReplySim: Int = 1,

    val processMpesa: Boolean = true,
    val processTill: Boolean = true,
    val processPaybill: Boolean = true,
    val processSiteLink: Boolean = true,

    /** Owner-allowed sender phone numbers. */
    val authorizedSenders: Set<String> = emptySet(),

    val autoSaveCustomers: Boolean = true,

    /** Blacklisted senders. */
    val blacklistedCustomers: Set<String> = emptySet(),

    /** Hybrid Portal Mode. */
    val hybridPortal: Boolean = false,

    val engageBot: Boolean = false,

    val advancedMode: Boolean = true,
)

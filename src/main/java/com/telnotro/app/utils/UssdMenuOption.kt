package com.telnotro.app.utils

/**
 * One labelled option on the current USSD screen.
 */
data class UssdMenuOption(
    /** The number the user presses, e.g. "2". */
    val number: String,
    /** The option's label, e.g. "Data Bundles". */
    val text: String,
)

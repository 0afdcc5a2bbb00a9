package com.telnotro.app.utils

/**
 * How a plan's USSD pattern is dialed: step by step through the menu
 * (INTERACTIVE) or as a single dial string (DIRECT).
 */
enum class UssdDialMode { INTERACTIVE, DIRECT }

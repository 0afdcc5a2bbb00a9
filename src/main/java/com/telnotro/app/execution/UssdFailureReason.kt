/*
 * Lists the causes a USSD session can fail with, carried by failed outcomes.
 */
package com.telnotro.app.execution

enum class UssdFailureReason {
    ALREADY_RECOMMENDED,
    INSUFFICIENT_AIRTIME,
    INVALID_NUMBER,
    NETWORK_UNAVAILABLE,
    SESSION_CANCELLED,
    UNEXPECTED_MENU,
    TIMED_OUT,
    CARRIER_ERROR,
    NO_TOKEN,
}

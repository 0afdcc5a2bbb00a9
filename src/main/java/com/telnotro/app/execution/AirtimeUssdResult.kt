package com.telnotro.app.execution

/** Result of a USSD request. */
sealed class AirtimeUssdResult {
    /** USSD reply received. */
    data class Success(val response: String) : AirtimeUssdResult()

    /** USSD request failed. */
    data class Failure(val message: String) : AirtimeUssdResult()
}

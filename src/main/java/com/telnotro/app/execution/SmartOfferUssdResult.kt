/*
 * Holds the outcome of a USSD run: either the carrier's reply text or a failure message.
 */
package com.telnotro.app.execution

sealed class SmartOfferUssdResult {
    data class Success(
        val response: String
    ) : SmartOfferUssdResult()

    data class Failure(
        val message: String
    ) : SmartOfferUssdResult()
}

/*
 * The three outcomes of matching an offer against a menu, each with explanation text.
 */
package com.telnotro.app.core

sealed class RouteResult {
    data class Ready(val explanation: String) : RouteResult()
    data class Pending(val reason: String) : RouteResult()
    data class Unmatched(val reason: String) : RouteResult()
}

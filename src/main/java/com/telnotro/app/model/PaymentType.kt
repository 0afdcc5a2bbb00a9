/*
 * Fixed set of three payment kinds, usable in exhaustive when expressions.
 */
package com.telnotro.app.model

enum class PaymentType {
    MPESA,
    TILL,
    PAYBILL
}

/*
 * Describes a sellable offer with its price, product, validity and purchase rule, active by
 * default.
 */
package com.telnotro.app.features

data class ManagedOffer(
    val id: String,
    val name: String,
    val price: Int,
    val product: String,
    val validity: String,
    val purchaseRule: String,
    val active: Boolean = true
)

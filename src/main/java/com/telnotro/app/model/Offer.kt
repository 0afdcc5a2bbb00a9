/*
 * Plain data for one offer, with an integer price, active unless set otherwise.
 */
package com.telnotro.app.model

data class Offer(
    val id: String,
    val name: String,
    val price: Int,
    val product: String,
    val validity: String,
    val buyRule: String,
    val active: Boolean = true
)

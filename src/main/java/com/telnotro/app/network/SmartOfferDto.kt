package com.telnotro.app.network

import org.json.JSONObject

/**
 * One Smart Offer from `/smart-offers`: the master offer, its default price and the price this
 * account sells it at, and whether it is already downloaded into the account's offers.
 */
data class SmartOfferDto(
    val masterOfferId: String,
    val code: String,
    val name: String,
    val product: String,
    val defaultPrice: Int,
    val sellingPrice: Int,
    val validity: String,
    val buyRule: String,
    val downloaded: Boolean,
    val ussdPattern: String? = null,
    val routeConfig: JSONObject? = null,
)

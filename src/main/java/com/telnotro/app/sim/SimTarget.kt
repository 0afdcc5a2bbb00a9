/*
 * Pairs a SIM subscription id with a text label.
 */
package com.telnotro.app.sim

data class SimTarget(
    val subscriptionId: Int,
    val label: String,
)

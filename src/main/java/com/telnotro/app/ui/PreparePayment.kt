package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

/** Tells the user the plan's price is being paid before the payment dials. */
internal fun preparePayment(plan: SubscriptionPlan, statusMessage: MutableState<String>) {
    statusMessage.value = "Paying KES ${plan.price} for ${plan.name}…"
}

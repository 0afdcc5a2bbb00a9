package com.telnotro.app.ui

import com.telnotro.app.execution.RemoteBuy

/** A token plan on sale: its id for the wallet, its name and its price in KES. */
data class SubscriptionPlan(val id: String, val name: String, val price: Int) {
    companion object {
        /** The plans on sale, as [RemoteBuy.PLANS] lists them. */
        fun all(): List<SubscriptionPlan> = RemoteBuy.PLANS.map { (id, plan) -> SubscriptionPlan(id, plan.first, plan.second) }
    }
}

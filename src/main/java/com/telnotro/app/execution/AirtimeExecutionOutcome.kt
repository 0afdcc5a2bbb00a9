/*
 * Bundles the transaction record, the settled token wallet and the carrier's message from one
 * airtime run.
 */
package com.telnotro.app.execution

import com.telnotro.app.features.TokenWallet
import com.telnotro.app.model.Transaction

data class AirtimeExecutionOutcome(
    val transaction: Transaction,
    val wallet: TokenWallet,
    val carrierMessage: String
)

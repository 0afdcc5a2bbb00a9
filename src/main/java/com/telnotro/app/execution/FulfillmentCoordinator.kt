/*
 * Matches an offer against the options shown on the current USSD screen, then drives the executor
 * through three steps: start a session, select the verified option and enter the customer number.
 * A step runs only after the previous one returns Success.
 */
package com.telnotro.app.execution

import com.telnotro.app.features.SmartOfferCatalog
import com.telnotro.app.features.VisibleUssdOption

class FulfillmentCoordinator(
    private val router: SmartOfferCatalog,
    private val executor: UssdExecutor
) {
    fun discoverRoute(offerProduct: String, visibleOptions: List<VisibleUssdOption>): ExecutionResult {
        val match = router.findMatchingOption(offerProduct, visibleOptions)
        return if (match == null) {
            ExecutionResult.Unmatched("No confident match for '$offerProduct' was found on the current screen.")
        } else {
            ExecutionResult.Success("Matched visible option: ${match.label}")
        }
    }

    /**
     * Any non-Success result from start or option selection is returned as is, and the later steps
     * are skipped.
     */
    fun executeMatchedRoute(
        customerPhone: String,
        simSubscriptionId: Int,
        optionLabel: String
    ): ExecutionResult = when (val started = executor.start(customerPhone, simSubscriptionId)) {
        is ExecutionResult.Success -> executor.selectVerifiedOption(optionLabel).let { result ->
            if (result is ExecutionResult.Success) executor.enterCustomerNumber(customerPhone) else result
        }
        else -> started
    }
}

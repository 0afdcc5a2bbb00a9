/*
 * Picks the first selectable USSD option whose label contains the product text, ignoring case.
 */
package com.telnotro.app.features

class SmartOfferCatalog {
    fun findMatchingOption(
        offerProduct: String,
        visibleOptions: List<VisibleUssdOption>
    ): VisibleUssdOption? {
        // A blank product trims to empty, and an empty needle matches every selectable label.
        val needle = offerProduct.trim().lowercase()

        return visibleOptions.firstOrNull { option ->
            option.selectable &&
                option.label.lowercase().contains(needle)
        }
    }
}

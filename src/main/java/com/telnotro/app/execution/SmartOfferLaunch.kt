package com.telnotro.app.execution

import com.telnotro.app.network.OfferDto
import com.telnotro.app.utils.UssdMenuPlan
import com.telnotro.app.utils.UssdPattern

import org.json.JSONObject

/**
 * Launch-eligibility logic for a tapped catalog offer: decides whether its USSD code can be
 * dialled and with which menu configuration, or why not.
 */
object SmartOfferLaunch {

    /**
     * Returns Ready with the trimmed pattern and, for Smart Offers only, the parsed menu
     * configuration. Otherwise it returns Blocked with a message meant for the user.
     */
    fun prepare(offer: OfferDto, recipientPhone: String?): LaunchPlan {
        // The pattern is resolved against the recipient for every offer, so an unresolvable
        // pattern is blocked even when the offer is not a Smart Offer.
        val pattern = offer.executableCode.trim()
        if (pattern.isEmpty()) {
            return LaunchPlan.Blocked("'${offer.name}' has no USSD code saved.")
        }

        // A Smart Offer also needs a menu configuration that names the offer and fits the pattern.
        UssdPattern.resolve(pattern, recipientPhone).fold(
            onSuccess = { resolved ->
                if (!offer.isSmartOffer) return LaunchPlan.Ready(pattern, null)

                val config = runCatching { JSONObject(offer.routeConfig) }.getOrNull()
                    ?: return LaunchPlan.Blocked(
                        "'${offer.name}' is a Smart Offer but this phone has no menu configuration for it. " +
                            "Open Smart Offers, tap sync, then try again."
                    )
                val plan = UssdMenuPlan.fromJson(config)
                if (plan.offerLabel.isNullOrBlank()) {
                    // The label check runs before plan.check, so a configuration missing both
                    // shows only this message.
                    return LaunchPlan.Blocked(
                        "'${offer.name}' has no offer name in its menu configuration, so the right " +
                            "menu option cannot be identified."
                    )
                }
                plan.check(resolved)?.let { reason ->
                    return LaunchPlan.Blocked("'${offer.name}': $reason")
                }
                return LaunchPlan.Ready(pattern, config)
            },
            onFailure = { error ->
                return LaunchPlan.Blocked(error.message ?: "Invalid USSD pattern for '${offer.name}'.")
            },
        )
    }
}

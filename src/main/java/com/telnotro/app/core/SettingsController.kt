/*
 * Holds the current AppSettings, read from the optional store at construction or taken as
 * defaults, and sends every change through one private update that swaps in a modified copy and
 * saves it. Without a store, changes last only as long as this object.
 */
package com.telnotro.app.core

import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.AppSettings

class SettingsController(private val store: LocalStore? = null) {
    var settings: AppSettings = store?.loadSettings() ?: AppSettings()
        private set

    private fun update(next: AppSettings) {
        settings = next
        store?.saveSettings(next)
    }

    fun setOwnerName(name: String) = update(settings.copy(ownerName = name.trim()))
    fun setReceiveSim1(enabled: Boolean) = update(settings.copy(receiveOnSim1 = enabled))
    fun setReceiveSim2(enabled: Boolean) = update(settings.copy(receiveOnSim2 = enabled))
    /**
     * Turning both off is ignored, so USSD keeps at least one SIM. For example, sim1=false and
     * sim2=true gives ussdSim 2, and both true gives ussdSim 1 with ussdBoth set.
     */
    fun setUssdSims(sim1: Boolean, sim2: Boolean) {
        if (!sim1 && !sim2) return
        update(settings.copy(ussdSim = if (sim2 && !sim1) 2 else 1, ussdBoth = sim1 && sim2))
    }
    fun selectUssdSim(sim: Int) {
        // Throws IllegalArgumentException for any value other than 1 or 2.
        require(sim == 1 || sim == 2)
        // Selecting a single SIM turns off dual-SIM USSD
        update(settings.copy(ussdSim = sim, ussdBoth = false))
    }
    fun setSendAutoRepliesSim1(enabled: Boolean) = update(settings.copy(sendAutoRepliesSim1 = enabled))
    fun setSendAutoRepliesSim2(enabled: Boolean) = update(settings.copy(sendAutoRepliesSim2 = enabled))
    fun selectAutoReplySim(sim: Int) {
        require(sim == 1 || sim == 2)
        update(settings.copy(autoReplySim = sim))
    }
    fun setAdvancedMode(enabled: Boolean) = update(settings.copy(advancedMode = enabled))
    fun setHybridPortal(enabled: Boolean) = update(settings.copy(hybridPortal = enabled))
    fun setEngageBot(enabled: Boolean) = update(settings.copy(engageBot = enabled))
    fun setAutoSaveCustomers(enabled: Boolean) = update(settings.copy(autoSaveCustomers = enabled))
    fun setMessageProcessing(mpesa: Boolean, till: Boolean, paybill: Boolean, siteLink: Boolean) {
        update(settings.copy(processMpesa = mpesa, processTill = till, processPaybill = paybill, processSiteLink = siteLink))
    }
    /**
     * Input is trimmed before both adding and removing, so " ABC " and "ABC" refer to the same
     * entry.
     */
    fun addAuthorizedSender(number: String) = update(settings.copy(authorizedSenders = settings.authorizedSenders + number.trim()))
    fun removeAuthorizedSender(number: String) = update(settings.copy(authorizedSenders = settings.authorizedSenders - number.trim()))
    /**
     * Blacklist entries are trimmed the same way, and TransactionEngine compares phone numbers and
     * names against them exactly.
     */
    fun blacklistCustomer(identifier: String) = update(settings.copy(blacklistedCustomers = settings.blacklistedCustomers + identifier.trim()))
    fun unblacklistCustomer(identifier: String) = update(settings.copy(blacklistedCustomers = settings.blacklistedCustomers - identifier.trim()))
}

/*
 * Decides from a fixed AppSettings snapshot whether an incoming payment message is handled, and
 * what status its transaction starts with. Blacklisted customers start UNMATCHED and all others
 * start LIVE.
 */
package com.telnotro.app.core

import com.telnotro.app.model.AppSettings
import com.telnotro.app.model.PaymentType
import com.telnotro.app.model.TransactionStatus

class TransactionEngine(private val settings: AppSettings) {
    fun shouldProcess(sender: String, type: PaymentType): Boolean {
        val normalizedSender = sender.trim().uppercase()
        // Safaricom senders bypass the authorized-sender list
        val safaricom = normalizedSender == "MPESA" || normalizedSender == "SAFARICOM" || normalizedSender == "247247"
        // An empty authorized list admits any sender. Otherwise only listed senders or the three
        // fixed IDs above get past this check before the per-type switch is consulted.
        if (settings.authorizedSenders.isNotEmpty() && !safaricom && !settings.authorizedSenders.contains(sender)) return false
        return when (type) {
            PaymentType.MPESA -> settings.processMpesa
            PaymentType.TILL -> settings.processTill
            PaymentType.PAYBILL -> settings.processPaybill
        }
    }

    fun customerIsBlacklisted(phone: String, name: String?): Boolean =
        settings.blacklistedCustomers.contains(phone) || (!name.isNullOrBlank() && settings.blacklistedCustomers.contains(name))

    fun initialStatus(phone: String, name: String?): TransactionStatus =
        if (customerIsBlacklisted(phone, name)) TransactionStatus.UNMATCHED else TransactionStatus.LIVE
}

package com.telnotro.app.network

import com.telnotro.app.sms.parseIsoDate

/**
 * Prefers arrivedAt, falls back to receivedAt; null when neither parses.
 */
fun LiveTransactionDto.arrivalMillis(): Long? =
    parseIsoDate(arrivedAt)?.time ?: parseIsoDate(receivedAt)?.time

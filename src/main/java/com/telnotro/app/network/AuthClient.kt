package com.telnotro.app.network

/**
 * True when the API rejected the session token (HTTP 401).
 */
fun isSessionRejected(httpCode: Int) = httpCode == 401

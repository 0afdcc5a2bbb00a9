package com.telnotro.app.transactions

/** Outcome shown for a response page. */
enum class ResponseTone { SUCCESS, FAILED, NEUTRAL }

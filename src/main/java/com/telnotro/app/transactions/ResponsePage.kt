package com.telnotro.app.transactions

/** One page in the response carousel. */
data class ResponsePage(val title: String, val text: String, val tone: ResponseTone = ResponseTone.NEUTRAL)

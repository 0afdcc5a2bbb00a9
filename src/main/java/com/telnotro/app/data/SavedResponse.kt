package com.telnotro.app.data

/** One logged USSD response of an operation ([ResponseLog]); [kind] is "label", "label|S" or "label|F". */
data class SavedResponse(val key: String, val at: Long, val kind: String, val text: String)

package com.telnotro.app.execution

import com.telnotro.app.utils.UssdTemplateParser

/** Resolves the inputs to send for interactive USSD menus. */
object UssdStepsRepository {

    fun getStepsForOffer(ussdTemplate: String, recipientPhone: String): List<String> {
        val parsed = UssdTemplateParser.parse(ussdTemplate, recipientPhone)
        // When the template cannot be parsed, a fixed five-input path is sent, with the recipient
        // phone as the third input.
        return parsed?.steps ?: listOf("12", "1", recipientPhone, "1", "1")
    }
}

package com.telnotro.app.dashboard

/** Pulls the KES balance out of a USSD balance reply. */
internal fun parseAirtimeBalance(response: String): Int? {
    // Java regex \s does not match these Unicode spaces, so they become plain spaces before the
    // patterns run.
    val clean = response.replace(Regex("""[\u00A0\u1680\u2000-\u200B\u202F\u205F\u3000]"""), " ").trim()
    val patterns = listOf(
        Regex("""(?i)(?:ksh|kes|balance|bal)\.?\s*(?:is)?\s*([0-9,]+\.?[0-9]*)"""),
        Regex("""(?i)(?:ksh|kes)\s*([0-9,]+\.?[0-9]*)"""),
        Regex("""(?i)balance\s*[:=]?\s*([0-9,]+\.?[0-9]*)"""),
    )
    for (regex in patterns) {
        // Thousands separators are dropped, so "1,250.50" parses as 1250.5 and is returned as
        // 1250.
        val raw = regex.find(clean)?.groupValues?.get(1)?.replace(",", "") ?: continue
        val value = raw.toDoubleOrNull() ?: continue
        // A value above 50,000 or starting "202"/"203" is rejected and the next pattern tried.
        if (value in 0.0..50_000.0 && !(raw.startsWith("202") || raw.startsWith("203"))) return value.toInt()
    }
    // Last resort is the first number with exactly two decimals, under the same 0..50,000 bound.
    return Regex("""([0-9]+\.[0-9]{2})""").find(clean)?.groupValues?.get(1)?.toDoubleOrNull()
        ?.takeIf { it in 0.0..50_000.0 }?.toInt()
}

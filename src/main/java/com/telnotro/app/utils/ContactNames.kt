package com.telnotro.app.utils

/** Pure helpers for building the saved contact name and matching variants. */
object ContactNames {

    /**
     * "John", suffix "Nva" -> "John Nva"
     * "John Mary Sam", suffix "Nva" -> "John Mary Nva"
     * null / blank -> "Customer" (+suffix)
     */
    fun build(rawName: String?, suffix: String): String {
        // Tokens are split on whitespace and stripped of edge punctuation, then dropped if shorter
        // than two characters or containing a digit. For example, "J. 0712 Mary Ann Lee" keeps
        // "Mary Ann".
        val words = (rawName ?: "")
            .split(Regex("\\s+"))
            .map { it.trim(',', '.', '-', ';', ':', '*') }
            .filter { it.length >= 2 && it.none { ch -> ch.isDigit() } }

        val base = words.take(2).joinToString(" ").ifBlank { "Customer" }
        return if (suffix.isNotBlank()) "$base ${suffix.trim()}" else base
    }

    /** Number forms used to look up an existing contact (PhoneLookup). */
    fun variants(phone: String): Set<String> {
        // If the number cannot be normalized, only its digits-only form is looked up. For example,
        // "+254 712" becomes "254712".
        val local = UssdPattern.normalizePhone(phone) ?: return setOf(phone.filter { it.isDigit() })
        // Local form plus the 254 and +254 international forms.
        val core = local.drop(1)
        return setOf(local, "254$core", "+254$core")
    }
}

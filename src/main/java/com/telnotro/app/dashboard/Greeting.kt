package com.telnotro.app.dashboard

/**
 * Tiny pure helpers for the home screen's personal greeting:
 *   - [firstName] picks the first token of the owner name and trims it to 12
 *     chars.
 *   - [text] composes "Good Morning, John" / "Good Evening" based on hour.
 */
@Suppress("unused")
object Greeting {

    private const val MAX_FIRST_NAME_LEN = 12

    fun firstName(ownerName: String): String {
        val trimmed = ownerName.trim()
        // A blank name yields "", so [text] returns the period alone with no trailing comma.
        if (trimmed.isEmpty()) return ""
        // Split on any whitespace run so multi-space ("John   Doe") still
        // resolves to the right token.
        val token = trimmed.split(Regex("\\s+")).firstOrNull { it.isNotBlank() }.orEmpty()
        // Long tokens are cut, so "Christopherson" (14 chars) becomes "Christophers".
        return if (token.length <= MAX_FIRST_NAME_LEN) token else token.take(MAX_FIRST_NAME_LEN)
    }

    fun text(hour: Int, ownerName: String): String {
        // Hours 17..23 and any out-of-range value, negative included, fall through to "Good
        // Evening".
        val period = when (hour) {
            in 0..11 -> "Good Morning"
            in 12..16 -> "Good Afternoon"
            else -> "Good Evening"
        }
        val name = firstName(ownerName)
        return if (name.isEmpty()) period else "$period, $name"
    }
}

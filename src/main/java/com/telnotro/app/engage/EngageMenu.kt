package com.telnotro.app.engage

import com.telnotro.app.network.OfferDto

/**
 * Builds the E.BINGWA available-offers SMS from the given offers.
 *
 * Categories in fixed order (data, minutes, SMS), offer codes shown for the
 * reply-by-code path. Long menus split into ≤300-char parts.
 */
object EngageMenu {
    const val HEADER = "E.BINGWA AVAILABLE OFFERS"
    const val FOOTER = "Reply with the offer code or offer name to request an offer."

    private const val MAX_PART = 300

    fun isOpen(o: OfferDto): Boolean =
        o.active && o.status != "Disabled"

    private fun category(o: OfferDto): String? = when (o.product.trim().lowercase()) {
        "data" -> "DATA BUNDLES"
        "minutes" -> "MINUTES"
        "sms" -> "SMS"
        else -> null
    }

    fun line(o: OfferDto): String =
        "- ${o.name} - KSh ${o.price}" +
            (o.validity.trim().let { if (it.isNotEmpty()) " ($it)" else "" }) +
            (o.code.trim().let { if (it.isNotEmpty()) " [code $it]" else "" })

    /**
     * The menu as one or more SMS parts (header on the first part, footer on
     * the last). Empty list when no open offers exist in a known category.
     */
    fun build(offers: List<OfferDto>): List<String> {
        val open = offers.filter { isOpen(it) && category(it) != null }
        if (open.isEmpty()) return emptyList()
        val lines = ArrayList<String>() // blank separator, category title, offer lines
        for (cat in listOf("DATA BUNDLES", "MINUTES", "SMS")) {
            val group = open.filter { category(it) == cat }.sortedBy { it.price }
            if (group.isEmpty()) continue
            lines.add("")
            lines.add(cat)
            group.forEach { lines.add(line(it)) }
        }
        // Pack header + lines into ≤MAX_PART parts (split only at line
        // boundaries; a single oversized line keeps its own part).
        val parts = ArrayList<String>()
        var cur = StringBuilder(HEADER)
        for (line in lines) {
            // A part is closed only if it holds more than the header. A fresh part is empty
            // (length 0), so an oversized line still lands alone in its own part.
            if (cur.length + 1 + line.length > MAX_PART && cur.length > HEADER.length) {
                parts.add(cur.toString().trimEnd()); cur = StringBuilder()
            }
            // A new part starts without a leading newline.
            if (cur.isNotEmpty()) cur.append('\n')
            cur.append(line)
        }
        // The footer always goes on the last part, even if that pushes it past MAX_PART.
        cur.append("\n\n").append(FOOTER)
        // Trimming removes the leading newline left when a part begins with a blank separator.
        parts.add(cur.toString().trim())
        return parts
    }

    /** Resolve a code-or-name reply to an offer; code match wins, then exact name. */
    fun find(text: String, offers: List<OfferDto>): OfferDto? {
        val t = norm(text)
        if (t.isEmpty()) return null
        val open = offers.filter { isOpen(it) && category(it) != null }
        return open.firstOrNull { norm(it.code) == t && it.code.isNotBlank() }
            ?: open.firstOrNull { norm(it.name) == t }
    }

    /**
     * Case, spaces and punctuation are ignored, so "Offer A-1" and "offera1" both normalise to
     * "offera1".
     */
    private fun norm(s: String): String =
        s.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Top-up reply recommendations: open offers in a known category that the
     * top-up covers (`price <= amount`), excluding [exceptOfferId], cheapest
     * first.
     */
    fun eligible(offers: List<OfferDto>, amount: Int, exceptOfferId: String): List<OfferDto> =
        offers.filter {
            isOpen(it) && category(it) != null &&
                it.id != exceptOfferId && it.price <= amount
        }.sortedBy { it.price }

    /** Top-up acknowledgement + up to eight of the given offers. */
    fun recommendation(list: List<OfferDto>): String {
        // Caps the reply at eight offers; the list is expected cheapest first, as eligible returns
        // it.
        val shown = list.take(8)
        return "Thank you, your top-up was detected. Recommended offers for you:\n" +
            shown.joinToString("\n") { line(it) } +
            "\n\n$FOOTER"
    }
}

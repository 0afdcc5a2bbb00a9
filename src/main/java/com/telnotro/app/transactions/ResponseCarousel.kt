package com.telnotro.app.transactions

import com.telnotro.app.data.ResponseLog
import com.telnotro.app.data.SavedResponse
import com.telnotro.app.execution.ExpressChain
import com.telnotro.app.network.ChainAttemptDto

/**
 * Builds the response carousel pages from stored responses, chain attempts or legacy history,
 * followed by any Safaricom messages.
 */
object ResponseCarousel {

    const val CONFIRMATION_TITLE = "Safaricom confirmation message"

    val failureWording =
        Regex("(?i)\\bfailed\\b|unsuccessful|not successful|unable to|already (been )?recommended|" +
            "insufficient|could not|cannot")

    fun title(index: Int, count: Int, kind: String): String {
        val base = "Response ${index + 1}"
        // Page 0 is always the initial attempt whatever its kind, for example title(2, 3, "route")
        // gives "Response 3 – Alternative route, final response".
        if (index == 0) return "$base – Initial USSD attempt"
        val label = when (kind) {
            "retry" -> "Automatic retry"
            "route" -> "Alternative route"
            "fallback" -> "Fallback offer"
            else -> "Retry"
        }
        val isLast = index == count - 1
        return if (isLast) "$base – $label, final response" else "$base – $label"
    }

    fun build(
        saved: List<SavedResponse>,
        attempts: List<ChainAttemptDto>,
        history: List<String>,
        fallback: String,
        finalStatus: String = "",
        confirmation: String? = null,
        moreConfirmations: List<String> = emptyList(),
    ): List<ResponsePage> {

        /** Label, shown text and tone of one USSD response. */
        data class Parsed(val label: String, val text: String, val tone: ResponseTone)

        // Saved responses take precedence over attempts, and attempts over history. The history
        // branch falls back to one page, so the list is never empty.
        val raw: List<Parsed> = when {
            // Saved kinds look like "label|S" or "label|F"; the suffix carries the outcome.
            saved.isNotEmpty() -> saved.map { s ->
                val code = s.kind.substringAfter('|', "")
                Parsed(
                    label = s.kind.substringBefore('|'),
                    text = s.text,
                    tone = when (code) {
                        "S" -> ResponseTone.SUCCESS
                        "F" -> ResponseTone.FAILED
                        else -> ResponseTone.NEUTRAL
                    },
                )
            }
            // Rebuild from structured attempts when nothing was saved.
            attempts.any { !it.evidence.isNullOrBlank() } ->
                attempts.filter { !it.evidence.isNullOrBlank() }.mapIndexed { i, a ->
                    Parsed(
                        label = if (i == 0) "attempt" else "retry",
                        text = carrierWords(a.evidence!!),
                        tone = toneOf(a.state),
                    )
                }
            // Legacy history entries; blanks and the generic execution notice are skipped.
            else -> history
                .map { it.trim() }
                .filter { it.isNotBlank() && it != "null" && !it.equals("USSD request executed.", ignoreCase = true) }
                .mapIndexed { i, s ->
                    Parsed(
                        label = if (i == 0) "attempt" else "retry",
                        text = carrierWords(s),
                        tone = ResponseTone.NEUTRAL,
                    )
                }
                .ifEmpty { listOf(Parsed("attempt", fallback, ResponseTone.NEUTRAL)) }
        }

        // Later pages reporting an earlier recommendation or a failure get a short label instead.
        val multi = raw.size > 1
        val parsed = raw.mapIndexed { i, p ->
            val failed = ExpressChain.recommended.containsMatchIn(p.text)
            val shown = when {
                // The first page keeps its full text even when it reports a recommendation; only
                // its tone turns FAILED.
                i == 0 -> p.text
                failed -> "Already recommended"
                multi && p.tone == ResponseTone.FAILED -> "Failed"
                else -> p.text
            }
            p.copy(text = shown, tone = if (failed) ResponseTone.FAILED else p.tone)
        }

        // Without a Safaricom message, a neutral last page takes its tone from the final status.
        val hasMessage = confirmationPresent(confirmation)
        val framed = parsed.mapIndexed { i, p ->
            if (p.tone != ResponseTone.NEUTRAL || i != parsed.lastIndex || hasMessage) p
            else p.copy(tone = toneOf(finalStatus))
        }

        // Counting one extra page when messages follow keeps ", final response" off the last USSD
        // page.
        val pages = framed.mapIndexed { i, p ->
            val title = title(i, framed.size + if (hasMessage) 1 else 0, p.label)
                .let { t -> if (hasMessage && i == framed.lastIndex && i > 0) t.replace(", final response", "") else t }
            ResponsePage(title, p.text, p.tone)
        }

        if (!hasMessage) return pages

        // The Safaricom messages follow the USSD pages, each stored message on its own page.
        val messages = listOf(confirmation!!) + moreConfirmations.filter { it.isNotBlank() }
        // The commission check comes before numbering, so a commission message at position 0
        // pushes the next confirmation to "... 2".
        val smsPages = messages.mapIndexed { i, text ->
            ResponsePage(
                if (ResponseLog.isCommission(text)) "Safaricom commission message"
                else if (i == 0) CONFIRMATION_TITLE
                // Further confirmations are numbered.
                else "$CONFIRMATION_TITLE ${i + 1}",
                text,
                // Messages read as success unless their wording signals a failure.
                if (failureWording.containsMatchIn(text)) ResponseTone.FAILED else ResponseTone.SUCCESS,
            )
        }
        return pages + smsPages
    }

    /** The text after the last "USSD:" marker, or the whole evidence when that is blank. */
    private fun carrierWords(evidence: String): String =
        evidence.substringAfterLast("USSD:", evidence).trim().ifBlank { evidence }

    /**
     * The state is matched case-insensitively; null or unknown states stay NEUTRAL.
     */
    private fun toneOf(state: String?): ResponseTone = when (state?.uppercase()) {
        "SUCCESSFUL" -> ResponseTone.SUCCESS
        "FAILED" -> ResponseTone.FAILED
        else -> ResponseTone.NEUTRAL
    }

    private fun confirmationPresent(c: String?): Boolean = !c.isNullOrBlank()
}

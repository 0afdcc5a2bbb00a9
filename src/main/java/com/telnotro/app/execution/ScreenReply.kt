package com.telnotro.app.execution

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Pure perception: choose the carrier's reply from the text nodes visible in the
 * USSD dialog window.
 *
 * Returns the first whitespace-normalised text that is a real reply candidate,
 * skipping texts shorter than 4 characters, texts that look like a call, and
 * short "running …" / "please wait" status texts. Null when none qualifies.
 */
object ScreenReply {

    /**
     * A waiting phrase disqualifies only texts under 60 characters, so a long reply containing
     * "processing" still counts.
     */
    private val waiting =
        Regex("ussd code running|running\\.\\.\\.|please wait|processing", RegexOption.IGNORE_CASE)

    /**
     * The first qualifying text wins, so list order decides between several replies.
     */
    fun pick(windowTexts: List<String>): String? =
        windowTexts.map(::clean).firstOrNull { t ->
            !(t.length < 4 ||
                UssdCleanup.looksLikeCall(t) ||
                (waiting.containsMatchIn(t) && t.length < 60))
        }

    /**
     * For example, " a\n\n b " becomes "a b".
     */
    fun clean(text: String) = text.replace(Regex("\\s+"), " ").trim()
}

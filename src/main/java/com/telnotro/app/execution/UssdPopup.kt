package com.telnotro.app.execution

/**
 * Recognises the carrier's closing popups and the labels of the buttons that
 * dismiss them.
 */
object UssdPopup {
    /** Default popup timeout in seconds. */
    const val DEFAULT_TIMEOUT_SEC = 8

    /** Labels of buttons that acknowledge an info popup. */
    private val OK_LABELS = listOf("ok", "okay", "dismiss", "close", "done", "sawa")

    /** Label of the button that cancels a dialog. */
    private val CANCEL_LABELS = listOf("cancel")

    /** Safaricom's thank-you wording. */
    private val THANK_YOU =
        Regex("thank you for (choosing|using|banking with)\\s+safaricom|thank you for choosing", RegexOption.IGNORE_CASE)

    /** Wording of a final, closing message. */
    private val CLOSING =
        Regex("thank you|asante|request (is )?(being )?(processed|received)|will receive an sms|you will receive|has been (received|activated)|successfully", RegexOption.IGNORE_CASE)

    /** Wording that means the carrier still wants an answer - a numbered menu,
     * an input prompt, or a Send/Cancel choice. */
    private val WANTS_ANSWER = Regex(
        "(?m)^\\s*\\d+\\s*[.):\\-]\\s*\\S|please (enter|select|choose|reply)|enter (the )?(phone|number|pin|amount)|\\bpin\\b|reply with|\\bsend\\b.*\\bcancel\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The second alternative matches "thank you for choosing" with any carrier name or none.
     */
    fun isThankYou(text: String): Boolean = THANK_YOU.containsMatchIn(text)

    /**
     * Safe to dismiss this screen? Only when it has no input field, asks for
     * no answer and reads as a closing message.
     */
    fun isClosingMessage(text: String, hasInputField: Boolean): Boolean =
        !hasInputField && !WANTS_ANSWER.containsMatchIn(text) && CLOSING.containsMatchIn(text)

    /**
     * Acknowledge labels come before Cancel, so a caller walking this list in order tries to
     * dismiss before it cancels.
     */
    fun labels(): List<String> = OK_LABELS + CANCEL_LABELS

    /** Does this node's text name the button we want (tolerating a trailing dot)? */
    fun isButtonLabel(text: String?, label: String): Boolean =
        text?.trim()?.trimEnd('.')?.equals(label, ignoreCase = true) == true

    /** Popup timeout in milliseconds, clamped to 3..30 seconds. */
    fun timeoutMillis(sec: Int): Long = sec.coerceIn(3, 30) * 1000L

    /** Whether to press Back on this attempt: every even attempt from the second on. */
    fun useBack(attempt: Int): Boolean = attempt >= 2 && attempt % 2 == 0
}

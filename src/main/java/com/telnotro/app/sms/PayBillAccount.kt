package com.telnotro.app.sms

/**
 * Read the Paybill account-number field straight off the SMS, and decide where a
 * confirmed payment should actually go.
 */
object PayBillAccount {

  data class Found(
    /** The receipt's destination exactly as printed, for display. */
    val raw: String,
    /** `0` + 9 digits, or null when it is not a local mobile number. */
    val destination: String?,
  )

  // Anchored on "Account Number" / "Account No" / "Account Nr"; the value ends at
  // "New", "Utility", "Balance", "Ksh", "KES" or the end of the message.
  private val accountRegex =
    Regex("(?is)\\bAccount\\s*(?:Number|No\\.?|Nr\\.?)\\s*[:\\-]?\\s*(.{0,60}?)\\s*(?:\\bNew\\b|\\bUtility\\b|\\bBalance\\b|\\bKsh|\\bKES\\b|\$)")

  /** Read the destination field, or null when the message has none. */
  fun find(message: String): Found? {
    /**
     * The lazy capture allows at most 60 characters before a terminator; a longer value gives no
     * match at that label.
     */
    val m = accountRegex.find(message) ?: return null
    val raw = m.groupValues[1].trim()
    return Found(raw, clean(raw))
  }

  /** Normalize to `0` + 9 digits, accepting numbers written with the country
   *  code ("254…" or "00254…"); returns null for anything else. */
  fun clean(raw: String): String? {
    // All digits are joined, e.g. "+254 712 345 678" → "254712345678" → "0712345678"; "00254…"
    // loses the "00" first.
    var d = raw.filter(Char::isDigit)
    if (d.startsWith("00254")) d = d.drop(2)
    if (d.startsWith("254") && d.length == 12) d = "0" + d.drop(3)
    // Exactly 10 digits whose second digit is not 0.
    if (!d.matches(Regex("^0[1-9][0-9]{8}$"))) return null
    return d
  }

}

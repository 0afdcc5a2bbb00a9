package com.telnotro.app.transactions

/** Kind of status mark shown for a transaction, from the status word. */
enum class StatusMarkKind {
    SUCCESS,
    FAILED,
    PROCESSING,
    NONE;

    companion object {
        /**
         * Matching ignores case. AWAITING_COMMISSION counts as success. Null or unknown words give
         * NONE.
         */
        fun of(status: String?): StatusMarkKind = when (status?.uppercase()) {
            "SUCCESSFUL" -> SUCCESS
            "FAILED" -> FAILED
            "PENDING", "EXECUTING" -> PROCESSING
            "AWAITING_COMMISSION" -> SUCCESS
            else -> NONE
        }
    }
}

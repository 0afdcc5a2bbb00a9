/*
 * A shared function object that returns null as the content type for any list item, for use as a
 * default.
 */
package com.telnotro.app.ui

// Default content type for the rescheduled list items: every row gets null.
object RescheduledNullContentType : (Any?) -> Nothing? {
    /**
     * Equal null types let all rows reuse each other's compositions.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

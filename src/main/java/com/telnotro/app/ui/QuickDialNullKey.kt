package com.telnotro.app.ui

// Default content type for list items: none.
private object QuickDialNullKey : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share a single content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

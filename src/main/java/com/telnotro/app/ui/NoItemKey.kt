package com.telnotro.app.ui

/** Default per-item lookup for a lazy list: every item maps to null. */
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}

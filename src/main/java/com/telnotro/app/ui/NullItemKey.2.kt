package com.telnotro.app.ui

/**
 * Returns null for every item of the offer list.
 */
private object NullItemKey : (Any?) -> Any? {
    /**
     * A null key lets the lazy list key items by position.
     */
    override fun invoke(it: Any?): Nothing? = null
}

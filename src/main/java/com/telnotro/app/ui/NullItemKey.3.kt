package com.telnotro.app.ui

/**
 * Gives null for any item, so no item gets its own key.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}

package com.telnotro.app.ui

/**
 * Default `contentType` lambda for `LazyListScope.items(...)`: every item
 * gets null.
 */
object NullItemKey : Function1<Any?, Any?> {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}

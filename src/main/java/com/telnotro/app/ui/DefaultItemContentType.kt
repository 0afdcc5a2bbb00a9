package com.telnotro.app.ui

/** Default content type for list items: `null` for every item. */
internal object DefaultItemContentType : (Any?) -> Any? {
    /**
     * A null type for every item puts all rows in one shared, compatible reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}

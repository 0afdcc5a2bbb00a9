package com.telnotro.app.ui

private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}

package com.telnotro.app.ui

// Default per-item lambda for the rules list: always yields no value.
object DefaultRulesKey : (Any) -> Any? {
    /**
     * Null means no custom key is supplied for any item.
     */
    override fun invoke(item: Any): Any? = null
}

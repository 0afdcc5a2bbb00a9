package com.telnotro.app.ui

/**
 * Maps every item, null included, to a null key.
 */
object NullItemKey : (Any?) -> Any? { override fun invoke(it: Any?) = null }

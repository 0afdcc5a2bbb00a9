/*
 * Content-type function that returns null for any item it receives.
 */
package com.telnotro.app.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

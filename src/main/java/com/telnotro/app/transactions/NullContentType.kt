/*
 * Returns null for any item, so every item shares one content type.
 */
package com.telnotro.app.transactions

object NullContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}

package com.telnotro.app.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so all items share one content type.
 */
private object NullContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}

package com.telnotro.app.ui

import com.telnotro.app.model.ScheduledRenewal

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class ItemContentTypeLookup(
    private val contentType: Function1<ScheduledRenewal, Any?>,
    private val items: List<ScheduledRenewal>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Returns the content type of items[index]. An index outside the list throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}

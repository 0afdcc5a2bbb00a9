package com.telnotro.app.ui

import com.telnotro.app.model.ScheduledRenewal

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private class ItemKeyLookup(
    private val key: Function1<ScheduledRenewal, Any>,
    private val items: List<ScheduledRenewal>
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Returns the key of items[index]. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}

/*
 * Lets each non-blank order ID begin a USSD launch only once per store.
 */
package com.telnotro.app.execution

/** One USSD launch per assigned order ID. */
class UssdExecutionGuard(private val store: Store = InMemory()) {
    interface Store { fun contains(orderId: String): Boolean; fun add(orderId: String) }
    class InMemory : Store { private val orderIds = HashSet<String>(); override fun contains(orderId: String): Boolean = orderId in orderIds; override fun add(orderId: String) { orderIds += orderId } }
    /**
     * Synchronized so the check and the add happen as one step; a repeated or blank ID returns
     * false.
     */
    @Synchronized fun tryBegin(orderId: String): Boolean = orderId.isNotBlank() && !store.contains(orderId).also { if (!it) store.add(orderId) }
}

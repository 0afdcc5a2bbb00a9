package com.telnotro.app.execution

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide guards for dialing.
 *
 * 1. In-flight codes: the same code is not dialed twice at once.
 * 2. Activity count: how many navigations are currently active.
 */
object DialGuard {
    private val running = ConcurrentHashMap.newKeySet<String>()
    private val active = AtomicInteger(0)

    /**
     * Codes are uppercased, so codes differing only in case share one slot. begin returns false
     * while the code is in flight, and end must follow.
     */
    fun begin(code: String): Boolean = running.add(code.uppercase())
    fun end(code: String) { running.remove(code.uppercase()) }
    fun isRunning(code: String): Boolean = running.contains(code.uppercase())

    fun enter() { active.incrementAndGet() }
    /**
     * Clamped at zero, so an extra leave never drives the count negative.
     */
    fun leave() { active.updateAndGet { v -> if (v > 0) v - 1 else 0 } }
    fun activeCount(): Int = active.get()
    /** Whether more navigations are active than the caller's own [own]. */
    fun othersActive(own: Int = 0): Boolean = active.get() > own
}

/*
 * A function object whose invocation does nothing, usable wherever a no-argument action is
 * expected.
 */
package com.telnotro.app.ui

internal object NoOpPrimaryAction : () -> Unit {
    override fun invoke() {
    }
}

/*
 * A second do-nothing no-argument action; invoking it has no effect.
 */
package com.telnotro.app.ui

internal object NoOpSecondaryAction : () -> Unit {
    override fun invoke() {
    }
}

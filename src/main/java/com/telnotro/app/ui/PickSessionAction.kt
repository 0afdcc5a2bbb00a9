/*
 * Marks a session as the one being picked by writing it into the shared picking state when
 * invoked.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import com.telnotro.app.network.TopupSession

internal class PickSessionAction(private val session: TopupSession, private val picking: MutableState<TopupSession?>) : () -> Unit {
    override fun invoke() {
        picking.value = session
    }
}

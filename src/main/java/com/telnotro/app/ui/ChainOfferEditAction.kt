/*
 * Callback that stores its chain entry in the shared editing state when invoked, replacing any
 * previous value.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.ChainOffer

internal class ChainOfferEditAction(
    private val item: ChainOffer,
    private val editing: MutableState<ChainOffer?>,
) : Function0<Unit> {
    override fun invoke() {
        editing.value = item
    }
}

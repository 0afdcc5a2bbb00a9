/*
 * Cancels a topup session by its id, in the local topup store when isLocal reports the id as
 * local, otherwise through the remote client.
 */
package com.telnotro.app.ui

import com.telnotro.app.data.LocalAutoTopup
import com.telnotro.app.network.AutoTopupClient
import com.telnotro.app.network.TopupSession

internal class CancelSessionAction(
    private val session: TopupSession,
    private val topups: LocalAutoTopup,
    private val client: AutoTopupClient
) : () -> Unit {

    override fun invoke() {
        // Exactly one of the two cancels runs on each invocation, never both.
        if (isLocal(topups, session.id)) {
            topups.cancel(session.id)
        } else {
            client.cancel(session.id)
        }
    }
}

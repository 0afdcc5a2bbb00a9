/*
 * Keeps in memory the SIM chosen for USSD and the one chosen for auto-replies. Each target stays
 * null until its select call, and a later call replaces it.
 */
package com.telnotro.app.sim

class SimSelectionController {
    private var ussdSim: SimTarget? = null
    private var autoReplySim: SimTarget? = null

    fun selectUssd(sim: SimTarget) {
        ussdSim = sim
    }

    fun selectAutoReply(sim: SimTarget) {
        autoReplySim = sim
    }

    fun ussdTarget(): SimTarget? = ussdSim

    fun autoReplyTarget(): SimTarget? = autoReplySim
}

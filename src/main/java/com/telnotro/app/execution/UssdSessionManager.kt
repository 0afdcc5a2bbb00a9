/*
 * Holds one session's id, order, step counter and state in plain fields. startSession replaces
 * them only from IDLE, SUCCESS or FAILED; transition sets any state without checks, and endSession
 * clears everything back to IDLE.
 */
package com.telnotro.app.execution

import java.util.UUID

/**
 * Tracks the single active USSD session.
 */
class UssdSessionManager {

    private var activeSessionId: String? = null
    private var currentOrderId: String? = null
    private var stepIndex: Int = 0
    private var currentState: UssdSessionState = UssdSessionState.IDLE

    fun startSession(orderId: String, ussdCode: String): String {
        // CANCELLED and TIMED_OUT also block a new start: after transition(TIMED_OUT),
        // startSession returns the old id until endSession runs.
        if (currentState != UssdSessionState.IDLE && currentState != UssdSessionState.SUCCESS && currentState != UssdSessionState.FAILED) {
            // Empty when a state was set through transition without a started session.
            return activeSessionId ?: ""
        }
        activeSessionId = UUID.randomUUID().toString()
        currentOrderId = orderId
        stepIndex = 0
        currentState = UssdSessionState.STARTING
        return activeSessionId!!
    }

    fun transition(newState: UssdSessionState) {
        currentState = newState
    }

    fun getCurrentOrderId(): String? = currentOrderId

    fun getStepIndex(): Int = stepIndex

    fun advanceStep() {
        stepIndex++
    }

    fun endSession() {
        currentState = UssdSessionState.IDLE
        currentOrderId = null
        stepIndex = 0
        activeSessionId = null
    }

    fun getCurrentState(): UssdSessionState = currentState
}

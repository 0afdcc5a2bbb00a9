package com.telnotro.app.execution

/** State machine for multi-step interactive USSD menus. */
enum class UssdSessionState {
    /**
     * IDLE, SUCCESS and FAILED are the only states from which UssdSessionManager starts a new
     * session.
     */
    IDLE,
    STARTING,
    WAITING_FOR_MENU,
    PROCESSING_MENU,
    SUBMITTING_RESPONSE,
    WAITING_FOR_NEXT_MENU,
    VERIFYING_RESULT,
    SUCCESS,
    FAILED,
    CANCELLED,
    TIMED_OUT,
}

/*
 * Stages of an execution, from creation and payment through confirmation and execution to its
 * outcome states.
 */
package com.telnotro.app.execution

enum class ExecutionState {
    CREATED,
    PAYMENT_VERIFIED,
    TOKEN_RESERVED,
    ROUTE_DISCOVERY,
    AWAITING_USER_CONFIRMATION,
    EXECUTING,
    SUCCESSFUL,
    FAILED,
    PENDING,
    UNMATCHED,
    CANCELLED
}

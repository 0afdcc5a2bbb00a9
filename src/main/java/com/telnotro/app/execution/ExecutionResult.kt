/*
 * Sealed outcome of an execution: Success carries a message, while Failure, Pending and Unmatched
 * each carry a reason.
 */
package com.telnotro.app.execution

sealed class ExecutionResult {
    data class Success(val message: String) : ExecutionResult()
    data class Failure(val reason: String) : ExecutionResult()
    data class Pending(val reason: String) : ExecutionResult()
    data class Unmatched(val reason: String) : ExecutionResult()
}

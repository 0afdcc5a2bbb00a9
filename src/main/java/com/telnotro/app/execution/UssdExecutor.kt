/*
 * Declares the steps of a USSD session, each returning an ExecutionResult: start on a SIM, pick an
 * option, enter the number, confirm.
 */
package com.telnotro.app.execution

interface UssdExecutor {
    fun start(customerPhone: String, simSubscriptionId: Int): ExecutionResult
    fun selectVerifiedOption(optionLabel: String): ExecutionResult
    fun enterCustomerNumber(customerPhone: String): ExecutionResult
    fun confirm(): ExecutionResult
}

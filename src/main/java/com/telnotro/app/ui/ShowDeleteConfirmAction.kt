/*
 * Click callback that stores its customer in showDeleteConfirm. Each invoke overwrites any
 * customer that was set before.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState

import com.telnotro.app.model.BlacklistedCustomer

class ShowDeleteConfirmAction(
    private val customer: BlacklistedCustomer,
    private val showDeleteConfirm: MutableState<BlacklistedCustomer?>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = customer
    }
}

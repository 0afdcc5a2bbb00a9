/*
 * Serves as a click callback that loads one sender into the shared form state and opens the form
 * for editing.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.model.AuthorizedSender

internal class EditSenderAction(
    private val sender: AuthorizedSender,
    private val editingSender: MutableState<AuthorizedSender?>,
    private val formName: MutableState<String>,
    private val formPhone: MutableState<String>,
    private val showForm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingSender.value = sender
        formName.value = sender.name
        formPhone.value = sender.phone
        // The form is shown only after its fields hold this sender's values.
        showForm.value = true
    }
}

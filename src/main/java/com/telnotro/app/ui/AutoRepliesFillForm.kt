/*
 * Copies each editable field of one action into the shared form states when invoked. It has a
 * plain function shape, so it can be passed straight in as a click handler.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.model.AutoReplyAction

// Loads the chosen action into the form state and switches the screen to edit mode.
internal class AutoRepliesFillForm(
    private val action: AutoReplyAction,
    private val activeAction: MutableState<AutoReplyAction?>,
    private val formName: MutableState<String>,
    private val formMessage: MutableState<String>,
    private val formEnabled: MutableState<Boolean>,
    private val formConditions: MutableState<Set<String>>,
    private val formAmountCondition: MutableState<String>,
    private val formShowAmountInput: MutableState<Boolean>,
    private val screenMode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        activeAction.value = action;
        formName.value = action.name;
        formMessage.value = action.message;
        formEnabled.value = action.enabled;
        // toSet drops any duplicate trigger conditions.
        formConditions.value = action.triggerConditions.toSet();
        // A null amount condition becomes an empty string for the text field.
        formAmountCondition.value = action.amountCondition ?: "";
        // The amount input is shown only for a non-blank condition, so null, "" or only spaces all
        // hide it.
        formShowAmountInput.value = !action.amountCondition.isNullOrBlank();
        screenMode.value = "edit"
    }
}

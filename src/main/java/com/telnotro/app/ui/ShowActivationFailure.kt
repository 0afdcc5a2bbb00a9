package com.telnotro.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.telnotro.app.execution.TokenPayment
import com.telnotro.app.offline.NetworkState

/**
 * Reset the activating spinner and surface the activation error — the
 * payment's own message for a [TokenPayment.PaymentException], or the
 * [NetworkState] friendly message for any other failure.
 */
fun showActivationFailure(
    err: Throwable,
    context: Context,
    activating: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    errorMessage: MutableState<String>,
) {
    // The spinner is cleared before the message is built, so the busy state always ends on this
    // path.
    activating.value = false
    // A PaymentException with no message yields an empty error string.
    val message =
        when (err) {
            is TokenPayment.PaymentException -> err.message.orEmpty()
            else -> NetworkState.friendly(err, "Activation failed. Please try again.")
        }
    statusMessage.value = ""
    errorMessage.value = message
    // The toast reads the value just stored, so it matches the inline error.
    Toast.makeText(context, errorMessage.value, Toast.LENGTH_LONG).show()
}

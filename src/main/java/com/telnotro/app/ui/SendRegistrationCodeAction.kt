package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.CoroutineScope

/**
 * Usable as a () -> Unit; each invoke forwards every captured value to sendRegistrationCode.
 */
class SendRegistrationCodeAction(
    val filled: Boolean,
    val scope: CoroutineScope,
    val busy: MutableState<*>,
    val error: MutableState<*>,
    val client: AuthClient,
    val email: MutableState<*>,
    val phone: MutableState<*>,
    val firstName: MutableState<*>,
    val secondName: MutableState<*>,
    val otpSent: MutableState<*>,
    val mode: MutableState<*>,
) : Function0<Unit> {
    /**
     * Eight MutableState<*> arguments compile in any order, so keep this one.
     */
    override fun invoke(): Unit = sendRegistrationCode(
        filled,
        scope,
        busy,
        error,
        client,
        email,
        phone,
        firstName,
        secondName,
        otpSent,
        mode,
    )
}

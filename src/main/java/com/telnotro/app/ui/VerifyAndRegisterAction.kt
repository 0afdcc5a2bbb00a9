/*
 * Bundles a coroutine scope, an AuthClient and the MutableState holders into one callable object,
 * so it can be passed as a () -> Unit and still run verifyAndRegister with all of them.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.CoroutineScope

/**
 * Usable as a () -> Unit; each invoke forwards every captured value to verifyAndRegister.
 */
class VerifyAndRegisterAction(
    val scope: CoroutineScope,
    val busy: MutableState<*>,
    val error: MutableState<*>,
    val password: MutableState<*>,
    val confirmPassword: MutableState<*>,
    val client: AuthClient,
    val email: MutableState<*>,
    val otp: MutableState<*>,
    val firstName: MutableState<*>,
    val secondName: MutableState<*>,
    val phone: MutableState<*>,
    val mode: MutableState<*>,
) : Function0<Unit> {
    /**
     * The holders themselves are passed, not their current values, so verifyAndRegister sees
     * whatever they hold at the moment of the call.
     */
    override fun invoke(): Unit = verifyAndRegister(
        scope,
        busy,
        error,
        password,
        confirmPassword,
        client,
        email,
        otp,
        firstName,
        secondName,
        phone,
        mode,
    )
}

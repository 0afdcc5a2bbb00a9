/*
 * Bundles the registration state holders and an AuthClient into a reusable no-argument callback.
 * The callback forwards them in a fixed order to resendRegistrationCode.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.CoroutineScope

/**
 * The states are typed MutableState<*>, so nothing here checks which value type each one holds.
 */
class ResendRegistrationCodeAction(
    val scope: CoroutineScope,
    val busy: MutableState<*>,
    val error: MutableState<*>,
    val client: AuthClient,
    val email: MutableState<*>,
    val phone: MutableState<*>,
    val firstName: MutableState<*>,
    val secondName: MutableState<*>,
) : Function0<Unit> {
    /**
     * Six MutableState<*> arguments compile in any order; keep them matched to resendRegistrationCode's
     * parameters.
     */
    override fun invoke(): Unit = resendRegistrationCode(scope, busy, error, client, email, phone, firstName, secondName)
}

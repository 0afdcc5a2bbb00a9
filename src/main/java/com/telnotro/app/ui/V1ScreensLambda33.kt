package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.CoroutineScope

/**
 * Usable as a () -> Unit; each invoke forwards every captured value to outlinedLambda33.
 */
class V1ScreensLambda33(
    val flag: Boolean,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val client: AuthClient,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>,
) : Function0<Unit> {
    /**
     * Eight MutableState<*> arguments compile in any order, so keep this one.
     */
    override fun invoke(): Unit = outlinedLambda33(
        flag,
        scope,
        firstState,
        secondState,
        client,
        thirdState,
        fourthState,
        fifthState,
        sixthState,
        seventhState,
        eighthState,
    )
}

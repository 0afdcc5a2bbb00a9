package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.CoroutineScope

/**
 * Usable as a () -> Unit; each invoke forwards every captured value to outlinedLambda41.
 */
class V1ScreensLambda41(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val client: AuthClient,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val eighthState: MutableState<*>,
    val ninthState: MutableState<*>,
    val tenthState: MutableState<*>,
) : Function0<Unit> {
    /**
     * Ten MutableState<*> arguments compile in any order; keep this one, with client sixth.
     */
    override fun invoke(): Unit = outlinedLambda41(
        scope,
        firstState,
        secondState,
        thirdState,
        fourthState,
        client,
        fifthState,
        sixthState,
        seventhState,
        eighthState,
        ninthState,
        tenthState,
    )
}

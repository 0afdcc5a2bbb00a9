package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.AuthClient
import kotlinx.coroutines.CoroutineScope

class V1ScreensLambda36(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val client: AuthClient,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
) : Function0<Unit> {
    /**
     * Six MutableState<*> arguments compile in any order; keep them matched to outlinedLambda36's
     * parameters.
     */
    override fun invoke(): Unit = outlinedLambda36(scope, firstState, secondState, client, thirdState, fourthState, fifthState, sixthState)
}

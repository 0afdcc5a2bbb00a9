package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.model.AutomaticSwitchingRule
import kotlinx.coroutines.CoroutineScope

/**
 * Usable wherever a () -> Unit is expected; each invoke passes all sixteen captured values to
 * outlinedLambda121.
 */
class V1ScreensLambda121(
    val firstText: String,
    val secondText: String,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val rule: AutomaticSwitchingRule?,
    val thirdText: String,
    val context: Context,
    val eighthState: MutableState<*>,
    val action: () -> Unit,
    val ninthState: MutableState<*>,
) : Function0<Unit> {
    /**
     * Nine arguments share the type MutableState<*>, so swapping two still compiles; keep this
     * order matched to outlinedLambda121.
     */
    override fun invoke(): Unit = outlinedLambda121(
        firstText,
        secondText,
        scope,
        firstState,
        secondState,
        thirdState,
        fourthState,
        fifthState,
        sixthState,
        seventhState,
        rule,
        thirdText,
        context,
        eighthState,
        action,
        ninthState,
    )
}

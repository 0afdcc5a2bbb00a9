package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope
import okhttp3.Response

/** Applies the reset-PIN code response [resp] to the screen state ([ResetPinSendResult]). */
internal suspend fun handleResetPinOtpResponse(
    resp: Response,
    busy: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    step: MutableState<String>,
    errorMessage: MutableState<String>,
) = coroutineScope(ResetPinSendResult(resp, busy, statusMessage, step, errorMessage))

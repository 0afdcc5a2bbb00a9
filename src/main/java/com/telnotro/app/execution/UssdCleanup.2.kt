package com.telnotro.app.execution

/** Cancels a manual session only inside the cleanup window and when [shouldCancel] agrees. */
fun UssdCleanup.shouldCancelManual(
    isCarrierWindow: Boolean,
    windowText: String,
    idle: Boolean,
    pending: Boolean,
    now: Long = System.currentTimeMillis(),
): Boolean = cleanupWindow(now) && shouldCancel(isCarrierWindow, windowText, idle, pending, now)

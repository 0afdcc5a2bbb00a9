package com.telnotro.app.accessibility

import android.util.Log
import org.json.JSONObject

/**
 * Runs one order that was started from the app. A failure is recorded as the
 * service's last error and logged instead of being thrown.
 */
internal class StartOrderFromAppTask(
    private val service: TelnoTroAccessibilityService,
    private val order: JSONObject,
) {
    fun execute() {
        try {
            service.startOrder(order)
        } catch (exc: Throwable) {
            // Throwable is caught, not just Exception, so even Errors end up as the last error
            // instead of escaping the caller.
            TelnoTroAccessibilityService.setLastError(exc.message)
            Log.e("USSD_SERVICE", "startOrder failed", exc)
        }
    }
}

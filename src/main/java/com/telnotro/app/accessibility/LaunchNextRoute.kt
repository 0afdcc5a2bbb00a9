/*
 * Starts the next route's order after a route step fails. It pauses briefly, waits for the USSD
 * session to go idle, then starts the next order unless ConnectionRetry.alreadyCompleted reports
 * its transaction code, and finally clears the shared AdvancedLocalChain.pending flag.
 */
package com.telnotro.app.accessibility

import android.util.Log
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.AdvancedLocalChain
import com.telnotro.app.execution.ConnectionRetry
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Launches the next advanced route step once the previous one has failed.
 */
internal class LaunchNextRoute(
    private val order: JSONObject,
    private val next: JSONObject,
    private val service: TelnoTroAccessibilityService,
) {
    suspend fun execute() {
        try {
            Log.d(
                "USSD_ROUTE",
                "Route ${order.optInt("route_n")} did not work for ${order.optString("order_id")}, trying the next one",
            )
            delay(150)
            // Wait up to about 10 s for the USSD session to go idle.
            var k = 0
            // After 100 checks 100 ms apart it stops waiting and goes on, even if the session is
            // still busy.
            while (!TelnoTroAccessibilityService.rawIdle() && k < 100) { delay(100); k++ }
            val id = next.optString("transaction_code")
            // A blank code skips the completion lookup, so the next order is started.
            if (id.isBlank() || !ConnectionRetry.alreadyCompleted(LocalStore(service.applicationContext), id)) {
                service.startOrder(next)
            }
        } catch (e: Exception) {
            TelnoTroAccessibilityService.setLastError(e.message)
        } finally {
            delay(800)
            AdvancedLocalChain.pending = false
        }
    }
}

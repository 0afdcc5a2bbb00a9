package com.telnotro.app.accessibility

import android.util.Log
import com.telnotro.app.data.LocalStore
import com.telnotro.app.execution.AdvancedLocalChain
import com.telnotro.app.execution.ConnectionRetry
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Launches one connection-error retry for an order: waits for the previous attempt
 * to settle, then runs a copy of the order tagged with the retry number.
 */
internal class LaunchConnectionRetry(
    private val order: JSONObject,
    private val n: Int,
    private val service: TelnoTroAccessibilityService,
    private val settleMs: Long,
) {
    suspend fun execute() {
        try {
            Log.d("USSD_RETRY", "Connection problem on ${order.optString("order_id")}, retry $n")
            val settled = ConnectionRetry.settle(
                LocalStore(service.applicationContext),
                order.optString("transaction_code"),
                settleMs,
            )
            // A retry is launched only when settle returns false.
            if (!settled) {
                // Wait up to about 10 s for the USSD session to go idle.
                var k = 0
                // The wait is bounded: after 100 polls the retry goes ahead even if the session is
                // still busy.
                while (!TelnoTroAccessibilityService.rawIdle() && k < 100) { delay(100); k++ }
                // The order is copied through toString so the original stays unchanged; order "42"
                // on retry 2 gets run_id "42:c2".
                val retryOrder = JSONObject(order.toString())
                    .put("conn_retry", n)
                    .put("run_id", "${order.optString("order_id")}:c$n")
                // Skip the retry if the transaction has already completed.
                val id = retryOrder.optString("transaction_code")
                // A blank transaction code cannot be checked, so the retry runs.
                if (id.isBlank() || !ConnectionRetry.alreadyCompleted(LocalStore(service.applicationContext), id)) {
                    service.startOrder(retryOrder)
                }
            }
        } catch (e: Exception) {
            TelnoTroAccessibilityService.setLastError(e.message)
        } finally {
            // Short pause before clearing the pending flag.
            delay(800)
            // This runs in finally, so the pending flag is cleared even when settle, the wait or
            // startOrder throws.
            AdvancedLocalChain.pending = false
        }
    }
}

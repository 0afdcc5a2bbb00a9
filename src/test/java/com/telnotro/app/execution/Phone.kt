package com.telnotro.app.execution

import android.Manifest
import android.app.Application
import android.os.Looper
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.carrier.CarrierDialog
import stubs.carrier.CarrierNetwork
import stubs.carrier.ShadowCarrierTelephonyManager
import java.util.concurrent.atomic.AtomicReference

/** The test phone: the carrier's SIM in slot 1, the phone permission, and the carrier reset. */
object Phone {

    fun setUp(): Application {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        ShadowCarrierTelephonyManager.install(app)
        CarrierNetwork.reset()
        return app
    }

    /** Connects the app's accessibility service and puts the carrier's dialog in front of it. */
    fun connectService(): Pair<TelnoTroAccessibilityService, CarrierDialog> {
        val service = Robolectric.setupService(TelnoTroAccessibilityService::class.java)
        service.onServiceConnected()
        return service to CarrierDialog(service).apply { start() }
    }

    /** Runs [block] off the main thread while the main looper turns, as the app's callbacks need. */
    fun <T> run(timeoutMs: Long = 60_000, block: suspend () -> T): T {
        val result = AtomicReference<Result<T>?>(null)
        Thread { result.set(runCatching { runBlocking { block() } }) }.start()
        waitFor(timeoutMs) { result.get() != null }
        return result.get()!!.getOrThrow()
    }

    /** Turns the main looper until [done] holds; fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

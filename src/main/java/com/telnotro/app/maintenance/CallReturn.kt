package com.telnotro.app.maintenance

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import com.telnotro.app.MainActivity
import com.telnotro.app.accessibility.TelnoTroAccessibilityService
import com.telnotro.app.execution.DialGuard

/**
 * Brings the app back to the foreground when a phone call ends — but only when
 * the app was in front as the call began, and not when it was left on purpose
 * while the call was on.
 *
 * The "in front" test compares when the call began against the last moment the
 * app came or went, not whether it is visible at call end: by then the dialler
 * is usually on top.
 */
object CallReturn {

    /** A call beginning within this long of the app's last change still counts as having been in front. */
    const val GRACE_MS = 4_000L

    /** Leaving the app this long after a call began counts as leaving on purpose. */
    private const val LEAVE_AFTER_MS = 2_500L

    @Volatile private var callActive = false

    /** When the current call began. */
    @Volatile private var callStartedAt = 0L

    /** When the app last came or went — the only thing a later call is judged against. */
    @Volatile private var changedAt = 0L

    /** Whether the app was last known to be in the foreground. */
    @Volatile private var visible = false

    @Volatile private var registered = false

    /** Whether the app should come back when the current call ends. */
    @Volatile private var remembered = false

    /** The app left the foreground. */
    fun hidden() {
        // Leaving counts as a change even mid-call. Hidden 2,000 ms after a call began is not past
        // 2,500, so the return stays remembered; at 3,000 ms it is dropped.
        val now = System.currentTimeMillis()
        visible = false
        changedAt = now
        // Leaving well after the call began is the operator's choice: let the app stay back.
        if (callActive && leftOnPurpose(callStartedAt, now)) {
            // Only ever cleared here during a call. Coming back to the app later does not restore
            // it.
            remembered = false
        }
    }

    /** The app came to the foreground. */
    fun shown() {
        visible = true
        changedAt = System.currentTimeMillis()
    }

    /** Follows the phone's call state; set up by [register]. */
    fun onCallState(context: Context, state: Int) {
        val now = System.currentTimeMillis()
        // Ringing and off-hook both count as a call. Only the first non-idle state stamps the
        // start, so ringing then answering is one call.
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            if (!callActive) {
                callActive = true
                callStartedAt = now
                // Judged once, at call start. Example: app hidden at 10,000, call at 13,000 gives
                // 3,000 ≤ 4,000, so it is remembered. A call at 15,000 is not remembered.
                remembered = wasInFront(visible, changedAt, now)
            }
            return
        }
        // An idle state with no call recorded, such as a repeated idle, does nothing.
        if (!callActive) return
        // Cleared before deciding, which is why `callActive = false` is passed below.
        callActive = false
        val back =
            shouldReturn(
                remembered = remembered,
                callActive = false,
                dialRunning = DialGuard.othersActive(),
            )
        // Reset whatever the outcome, so the next call starts from nothing.
        remembered = false
        if (back) {
            // Let the dialler finish pulling itself off the screen first — bringing
            // our task forward while it is still there stacks us *under* it.
            Handler(Looper.getMainLooper()).postDelayed({ bringToFront(context.applicationContext) },
                BRINGBACK_DELAY_MS)
        }
    }

    /**
     * Up through the accessibility service first; should that not launch it,
     * a plain `startActivity` is tried.
     */
    private fun bringToFront(app: Context) {
        val intent = Intent(app, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        if (!TelnoTroAccessibilityService.launch(intent)) {
            // A failure here is swallowed; the app simply stays where it is.
            runCatching { app.startActivity(intent) }
        }
    }

    /** Once per process. The listener lives for the whole process on purpose. */
    @Suppress("DEPRECATION")
    fun register(context: Context) {
        if (registered) return
        val app = context.applicationContext
        runCatching {
            val phone = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // API 31 and up use `TelephonyCallback`; older versions fall back to the deprecated
            // `listen`.
            if (Build.VERSION.SDK_INT >= 31) {
                phone.registerTelephonyCallback(app.mainExecutor,
                    object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                        override fun onCallStateChanged(state: Int) = onCallState(app, state)
                    })
            } else {
                phone.listen(object : PhoneStateListener() {
                    @Deprecated("pre-31")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) =
                        onCallState(app, state)
                }, PhoneStateListener.LISTEN_CALL_STATE)
            }
            // Reached only when no step above threw.
            registered = true
        }
        // Without phone-state access registering fails quietly, and it is tried again next time.
    }

    /** Whether the app is visible, or came or went within [GRACE_MS]. */
    fun wasInFront(visible: Boolean, lastChangeAt: Long, now: Long): Boolean =
        visible || now - lastChangeAt <= GRACE_MS

    /** Whether leaving at [now] came long enough after the call began to be deliberate. */
    fun leftOnPurpose(callStartedAt: Long, now: Long): Boolean = now - callStartedAt > LEAVE_AFTER_MS

    /** The whole decision, kept free of the telephony stack so it can be asserted. */
    fun shouldReturn(
        remembered: Boolean,
        callActive: Boolean,
        dialRunning: Boolean,
    ): Boolean {
        if (!remembered) return false
        if (callActive) return false
        // All three must be false to return. While `DialGuard.othersActive()` is true the app is
        // never pulled forward.
        if (dialRunning) return false
        return true
    }

    /** Long enough for the dialler to be gone, short enough to be barely felt. */
    private const val BRINGBACK_DELAY_MS = 600L
}

/*
 * Stand-in for the carrier's USSD dialog on the phone's screen, for the app's accessibility
 * service under Robolectric. It watches the activities started in the app for `tel:` ACTION_CALL
 * dials, opens a [CarrierNetwork] session for the dialed code, and shows each screen as a node
 * tree of the phone app's window (`ShadowAccessibilityService.setRootInActiveWindow`): the
 * message, and either an answer field with Cancel/Send or an OK button. Text set into the field
 * and a click on Send answer the session; OK or Cancel close the dialog (the home screen is
 * shown). Every change is told to the service as a window event, as the system does.
 */
package stubs.carrier

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

/** The carrier's dialog shown to [service]; [start] it after the service is connected, [stop] it after the test. */
class CarrierDialog(private val service: AccessibilityService) {

    @Volatile private var session: CarrierNetwork.Session? = null
    @Volatile private var running = false
    private var watcher: Thread? = null

    /** Whether the carrier's dialog is on the screen. */
    val isShowing: Boolean get() = session != null

    fun start() {
        running = true
        showHome()
        watcher = Thread({
            while (running) {
                takeDials()
                Thread.sleep(20)
            }
        }, "carrier-dialog").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        watcher?.join(1_000)
    }

    private fun takeDials() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: return
            val data = intent.data
            if (intent.action == Intent.ACTION_CALL && data?.scheme == "tel") {
                open(CarrierNetwork.dial(data.schemeSpecificPart))
            }
        }
    }

    private fun open(dialed: CarrierNetwork.Session) {
        session = dialed
        show(dialed.screen)
    }

    /** Shows [screen] in the phone app's dialog. */
    private fun show(screen: CarrierNetwork.Screen) {
        val root = node("android.widget.FrameLayout", PHONE, null, Rect(40, 700, 1040, 1500))
        shadowOf(root).addChild(node("android.widget.TextView", PHONE, screen.text, Rect(80, 740, 1000, 1100)))
        if (screen.awaitsInput) {
            var typed = ""
            val field = node("android.widget.EditText", PHONE, null, Rect(80, 1120, 1000, 1220))
            field.isEditable = true
            shadowOf(field).setOnPerformActionListener { action, args ->
                if (action != AccessibilityNodeInfo.ACTION_SET_TEXT) return@setOnPerformActionListener false
                // The typed text is kept only in this closure and the field node's text stays
                // null, unlike a real EditText, whose node carries the new text after
                // ACTION_SET_TEXT.
                typed = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString().orEmpty()
                true
            }
            shadowOf(root).addChild(field)
            shadowOf(root).addChild(button("Cancel", Rect(80, 1300, 500, 1400)) { close() })
            shadowOf(root).addChild(button("Send", Rect(580, 1300, 1000, 1400)) {
                val open = session
                if (open != null) show(open.answer(typed))
            })
        } else {
            shadowOf(root).addChild(button("OK", Rect(580, 1300, 1000, 1400)) { close() })
        }
        shadowOf(service).setRootInActiveWindow(root)
        changed(PHONE)
    }

    private fun close() {
        session = null
        showHome()
    }

    private fun showHome() {
        val home = node("android.widget.FrameLayout", HOME, null, Rect(0, 0, 1080, 2400))
        shadowOf(home).addChild(node("android.widget.TextView", HOME, "Home", Rect(0, 0, 1080, 200)))
        shadowOf(service).setRootInActiveWindow(home)
        if (running) changed(HOME)
    }

    private fun changed(pkg: String) {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = pkg
        service.onAccessibilityEvent(event)
    }

    private fun button(label: String, bounds: Rect, onClick: () -> Unit): AccessibilityNodeInfo {
        val node = node("android.widget.Button", PHONE, label, bounds)
        node.isClickable = true
        shadowOf(node).setOnPerformActionListener { action, _ ->
            if (action != AccessibilityNodeInfo.ACTION_CLICK) return@setOnPerformActionListener false
            onClick()
            true
        }
        return node
    }

    private fun node(cls: String, pkg: String, text: String?, bounds: Rect): AccessibilityNodeInfo =
        AccessibilityNodeInfo.obtain().apply {
            className = cls
            packageName = pkg
            this.text = text
            setBoundsInScreen(bounds)
            isVisibleToUser = true
        }

    companion object {
        /** The package of the phone app that shows USSD dialogs. */
        const val PHONE = "com.android.phone"
        private const val HOME = "com.android.launcher3"
    }
}

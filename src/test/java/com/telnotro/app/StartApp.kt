package com.telnotro.app

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.carrier.ShadowCarrierTelephonyManager
import java.io.File
import stubs.backend.BackendStandIn
import stubs.sms.ContactsProviderStandIn
import stubs.sms.SmsManagerStandIn
import stubs.sms.SmsProviderStandIn

/**
 * The start example (see README): does the host's part and no more. It launches MainActivity under
 * Robolectric, prints the screen's semantics tree and writes target/screenshot.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowCarrierTelephonyManager::class, SmsManagerStandIn::class])
class StartApp {
    // The backend stand-in answers the app's calls on 127.0.0.1 (stubs/backend).
    init { BackendStandIn.start() }

    // The phone's SMS inbox and contacts, which Robolectric lacks (stubs/sms).
    init { SmsProviderStandIn.register(); ContactsProviderStandIn.register() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The carrier's SIM, so USSD dials from the screens reach the carrier stand-in.
        ShadowCarrierTelephonyManager.install(compose.activity.application)
        // The user grants the permissions the app asks for at start.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // Granting on the shadow application only changes what permission checks report. The
        // activity is not told until the callback on the next line.
        shadowOf(compose.activity.application).grantPermissions(*asked.requestedPermissions)
        // The results array has one PERMISSION_GRANTED per requested permission, so both arrays
        // are the same length: six asked gives six grants.
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Lets any recomposition started by the grant callback settle before the tree is printed
        // and the view is drawn.
        compose.waitForIdle()
        // Int.MAX_VALUE as maxDepth prints every level of the tree, not a truncated top.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val view = compose.activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing if the decor view has not been laid
        // out and has zero width or height.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the JVM's working directory. PNG is lossless, so the
        // quality argument of 100 has no effect on the file.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}

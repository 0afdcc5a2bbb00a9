/*
 * Sets up the app's only activity and its Compose UI. On first creation it asks for the runtime
 * permissions. It loads the colour and keep-awake settings from the local store, installs the
 * crash guard once per process and starts the watchdog on a background thread. The lifecycle
 * callbacks report visibility to CallReturn and ScreenAwake. ScreenHost shows sign-in while no
 * session is stored; otherwise it checks the session once and routes between screens by a saved
 * title string, resolving back through BackTarget.parent. TelnoTroTheme builds the colour scheme
 * from Palette.dark and paints the system bars to match.
 */
package com.telnotro.app

import android.Manifest
import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.sim.SimLines
import com.telnotro.app.ui.AirtimeTokenPurchaseScreen
import com.telnotro.app.ui.AuthorizedSendersScreen
import com.telnotro.app.ui.AutoRenewalsScreen
import com.telnotro.app.ui.AutoRepliesScreen
import com.telnotro.app.ui.AutoTopupScreen
import com.telnotro.app.ui.AutomaticSwitchingScreen
import com.telnotro.app.network.AuthClient
import com.telnotro.app.network.SessionRejectedException
import com.telnotro.app.ui.AutoSaveContactsScreen
import com.telnotro.app.ui.ProfileScreen
import com.telnotro.app.ui.ResetPinScreen
import com.telnotro.app.ui.SettingsScreen
import com.telnotro.app.ui.SignInScreen
import com.telnotro.app.ui.fetchCurrentUser
import com.telnotro.app.maintenance.CallReturn
import com.telnotro.app.maintenance.CrashGuard
import com.telnotro.app.maintenance.CrashReports
import com.telnotro.app.maintenance.CrashRestartReceiver
import com.telnotro.app.maintenance.Watchdog
import com.telnotro.app.ui.BackTarget
import com.telnotro.app.ui.BlacklistedCustomersScreen
import com.telnotro.app.ui.RescheduleTransactionFormScreen
import com.telnotro.app.ui.RescheduledTransactionsScreen
import com.telnotro.app.ui.TokensScreen
import com.telnotro.app.ui.OffersScreen
import com.telnotro.app.ui.QuickDialScreen
import com.telnotro.app.ui.SmartOffersScreen
import com.telnotro.app.ui.SwitchingRuleFormScreen
import com.telnotro.app.ui.WindowHigh
import com.telnotro.app.ui.HomeScreen
import com.telnotro.app.ui.Palette
import com.telnotro.app.ui.ScreenAwake
import com.telnotro.app.ui.TransactionCenterScreen
import com.telnotro.app.transactions.TransactionCenterViewModel

/** The app's single activity: hosts every screen by its title; back goes to [BackTarget.parent]. */
class MainActivity : ComponentActivity() {
    /** The answers are not read: each feature meets a denied permission where it needs it. */
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once at start, the dangerous permissions the manifest declares.
        if (savedInstanceState == null) askPermissions.launch(RUNTIME_PERMISSIONS)
        // One store serves both loads below; both run before setContent, so the theme composes
        // with the loaded values.
        val store = LocalStore(this)
        Palette.load(store)
        ScreenAwake.load(store)
        // The theme wraps the host, so every screen, the sign-in screen included, gets the colour
        // scheme and Surface.
        setContent { TelnoTroTheme { ScreenHost() } }
        // The crash handler and the watchdog thread keep the application context rather than this
        // activity, which a configuration change can destroy.
        val app = applicationContext
        // Faults are written to the crash log; a fatal one books the restart before the app dies.
        // Installed once per process: each install chains to the handler before it.
        if (!crashGuardInstalled) {
            // The flag lives at file level, so an activity recreated in the same process
            // (rotation) skips the install, and a chain of handlers is not stacked up.
            crashGuardInstalled = true
            // Called from onCreate, so the thread passed is the main thread; the previous default
            // handler is handed over for chaining, and the lambda books the restart.
            CrashGuard.install(CrashReports.file(app), Thread.currentThread(), Thread.getDefaultUncaughtExceptionHandler()) {
                CrashRestartReceiver.book(app)
            }
        }
        // Off the main thread: the re-arm includes network calls (the crash upload).
        Thread { Watchdog.ensure(app) }.start()
    }

    /**
     * shown and hidden are paired with onStart and onStop, so CallReturn sees whether any part of
     * the activity is visible.
     */
    override fun onStart() {
        super.onStart()
        CallReturn.shown()
    }

    /**
     * hidden is reported before super.onStop, mirroring shown being reported after super.onStart.
     */
    override fun onStop() {
        CallReturn.hidden()
        super.onStop()
    }

    /**
     * Keep-awake is applied only while the activity is in the foreground; onPause reverses it with
     * foreground = false.
     */
    override fun onResume() {
        super.onResume()
        ScreenAwake.apply(this, foreground = true)
    }

    override fun onPause() {
        ScreenAwake.apply(this, foreground = false)
        super.onPause()
    }
}

/**
 * Read and written only in onCreate on the main thread; it resets only when a new process starts.
 */
private var crashGuardInstalled = false

private val RUNTIME_PERMISSIONS = arrayOf(
    Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
    Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.POST_NOTIFICATIONS,
)

/** The screens Home opens; the others open from these. */
private val HOME_LINKS = listOf(
    "Transaction Center", "Offers", "Smart Offers", "Quick Dial", "Auto Replies", "Authorized Senders",
    "Auto Renewals", "Rescheduled Transactions", "Auto Topup", "Tokens", "Settings",
)

/**
 * Sign-in gate and router: the session decides which branch composes, and inside the signed-in
 * branch a single title string picks the screen.
 */
@Composable
private fun ScreenHost() {
    val context = LocalContext.current
    // Uses remember, not rememberSaveable: the session is reread from AuthStore whenever this
    // composable first enters composition, and setting it to null recomposes into the sign-in
    // branch.
    var session by remember { mutableStateOf(AuthStore(context).load()) }
    // A delegated var cannot be smart cast, so the non-null session is read through this local
    // val.
    val signedIn = session
    if (signedIn == null) {
        // An ended session takes its screens' view models and the Transaction Center's last rows
        // with it, so the next sign-in loads its own.
        LaunchedEffect(Unit) {
            (context as ComponentActivity).viewModelStore.clear()
            // The reset runs in the effect, once each time the signed-out branch enters
            // composition.
            TransactionCenterViewModel.lastRows = emptyList()
        }
        // The callback's session flips the host to the signed-in branch; the return keeps the rest
        // of the body from composing while signed out.
        SignInScreen(onSignedIn = { session = it })
        return
    }
    // A saved session is checked once per start: one the server rejects is signed out, while any
    // other failure (no connection) keeps it.
    LaunchedEffect(signedIn) {
        // The effect is keyed on the session, so a new sign-in is checked again. Only a
        // SessionRejectedException clears the session; a Result holding any other failure, or
        // success, leaves it in place.
        if (fetchCurrentUser(AuthClient(BuildConfig.TELNOTRO_BASE_URL), signedIn).exceptionOrNull() is SessionRejectedException) {
            // Clearing the store and the state together means a later start cannot reload the
            // rejected session.
            AuthStore(context).clear()
            session = null
        }
    }
    // rememberSaveable keeps the title across rotation and process restore. Titles must match a
    // when branch exactly; an unknown one falls to the bare Back button.
    var screen by rememberSaveable { mutableStateOf("Home") }
    // Set by the Rescheduled Transactions list just before it switches to the form, which reads it
    // as the transaction to edit.
    var rescheduleId by rememberSaveable { mutableStateOf("") }
    // Disabled on Home, so system back there gets its default handling instead of a parent lookup.
    BackHandler(enabled = screen != "Home") { screen = BackTarget.parent(screen) }
    // The whole page scrolls as one column; padding comes after verticalScroll, so it applies
    // inside the scrolled content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // Each screen gets a back callback of BackTarget.parent(screen). Some also get a callback
        // to open a named screen; Tokens, for example, sets "Airtime Token" through onAirtime.
        // Airtime Token takes SIM 2 when the saved ussdSim is 2 and SIM 1 for any other value.
        when (screen) {
            "Home" -> {
                // Every other screen's Page shows its own title.
                Text(screen, style = MaterialTheme.typography.headlineSmall)
                // Home's own shortcut into the Transaction Center, beside the plain links.
                HomeScreen(onOpenTransactionCenter = { screen = "Transaction Center" })
                // One full-width button per HOME_LINKS title; each title is also the when key it
                // opens.
                HOME_LINKS.forEach { title ->
                    TextButton(onClick = { screen = title }, Modifier.fillMaxWidth()) { Text(title) }
                }
            }
            "Offers" -> WindowHigh { OffersScreen({ screen = BackTarget.parent(screen) }) { screen = it } }
            "Smart Offers" -> WindowHigh { SmartOffersScreen { screen = BackTarget.parent(screen) } }
            "Quick Dial" -> WindowHigh { QuickDialScreen { screen = BackTarget.parent(screen) } }
            "Automatic Switching" -> WindowHigh { AutomaticSwitchingScreen({ screen = BackTarget.parent(screen) }) { screen = it } }
            "Switching Rule Form" -> WindowHigh { SwitchingRuleFormScreen { screen = BackTarget.parent(screen) } }
            "Settings" -> SettingsScreen(signedIn, { screen = BackTarget.parent(screen) }, { screen = it }, { session = null })
            "Profile" -> ProfileScreen(signedIn, { screen = BackTarget.parent(screen) }, { screen = it })
            "Reset PIN" -> ResetPinScreen(signedIn) { screen = BackTarget.parent(screen) }
            "Auto-Save Contacts" -> AutoSaveContactsScreen { screen = BackTarget.parent(screen) }
            "Auto Replies" -> AutoRepliesScreen(onBack = { screen = BackTarget.parent(screen) })
            "Authorized Senders" -> AuthorizedSendersScreen(onBack = { screen = BackTarget.parent(screen) })
            "Blacklisted Customers" -> BlacklistedCustomersScreen(onBack = { screen = BackTarget.parent(screen) })
            "Auto Renewals" -> AutoRenewalsScreen(onBack = { screen = BackTarget.parent(screen) })
            "Rescheduled Transactions" -> RescheduledTransactionsScreen(onBack = { screen = BackTarget.parent(screen) }, onGoForm = { rescheduleId = it.id; screen = "Reschedule Transaction Form" })
            "Reschedule Transaction Form" -> RescheduleTransactionFormScreen(rescheduleId, onBack = { screen = BackTarget.parent(screen) })
            "Auto Topup" -> AutoTopupScreen(onBack = { screen = BackTarget.parent(screen) })
            "Tokens" -> TokensScreen(onBack = { screen = BackTarget.parent(screen) }, onAirtime = { screen = "Airtime Token" })
            "Airtime Token" -> AirtimeTokenPurchaseScreen(SimLines.subscriptionFor(context, if (LocalStore(context).loadSettings().ussdSim == 2) 2 else 1), onBack = { screen = BackTarget.parent(screen) })
            "Transaction Center" -> TransactionCenterScreen(onBack = { screen = BackTarget.parent(screen) })
            else -> TextButton(onClick = { screen = BackTarget.parent(screen) }) { Text("Back") }
        }
    }
}

@Composable
fun TelnoTroTheme(content: @Composable () -> Unit) {
    val dark = Palette.dark
    // Used only by the light scheme, as its primary and secondary colour.
    val accent = Color(0xFF16843A)
    // The dark scheme maps Palette's colours onto the Material slots; the light scheme keeps the
    // default light colours apart from the accent.
    val colors = if (dark) darkColorScheme(
        primary = Color(0xFF3FB868),
        onPrimary = Color.White,
        secondary = Color(0xFF3FB868),
        background = Palette.page,
        onBackground = Palette.text,
        surface = Palette.card,
        onSurface = Palette.text,
        surfaceVariant = Palette.soft,
        onSurfaceVariant = Palette.sub,
        outline = Palette.line,
        outlineVariant = Palette.line,
        surfaceContainer = Palette.card,
        surfaceContainerHigh = Palette.soft,
        surfaceContainerHighest = Palette.soft,
        surfaceContainerLow = Palette.card,
    ) else lightColorScheme(primary = accent, secondary = accent)

    // 시스템 바 아이콘/배경도 테마(라이트/다크)에 맞춰 — 안 그러면 다크 모드에서
    // 상태바 텍스트가 어두운 채로 남아 안 보임.
    val view = LocalView.current
    // SideEffect runs after every successful composition of the theme, so the bars follow each
    // change to dark.
    SideEffect {
        // When the context is not an Activity there is no window to colour, and the effect does
        // nothing.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // The bar colours match the Surface colour below: the Palette page colour when dark, white
        // otherwise.
        val bar = if (dark) Palette.page.toArgb() else Color.White.toArgb()
        window.statusBarColor = bar
        window.navigationBarColor = bar
        // A true appearance flag asks for dark icons, which suit the white bars of the light
        // theme.
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }

    // The Surface fills the screen and sets the default content colour, so text shows black on
    // white, or in Palette's text colour when dark.
    MaterialTheme(colorScheme = colors) {
        Surface(
            Modifier.fillMaxSize(),
            color = if (dark) Palette.page else Color.White,
            contentColor = if (dark) Palette.text else Color.Black,
            content = content,
        )
    }
}

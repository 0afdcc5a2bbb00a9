package com.telnotro.app

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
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
import com.telnotro.app.data.LocalStore
import com.telnotro.app.ui.BackTarget
import com.telnotro.app.ui.HomeScreen
import com.telnotro.app.ui.Palette
import com.telnotro.app.ui.ScreenAwake
import com.telnotro.app.ui.TransactionCenterScreen

/** The app's single activity: hosts every screen by its title; back goes to [BackTarget.parent]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = LocalStore(this)
        Palette.load(store)
        ScreenAwake.load(store)
        setContent { TelnoTroTheme { ScreenHost() } }
    }

    override fun onResume() {
        super.onResume()
        ScreenAwake.apply(this, foreground = true)
    }

    override fun onPause() {
        ScreenAwake.apply(this, foreground = false)
        super.onPause()
    }
}

/** The screens Home opens; the others open from these. */
private val HOME_LINKS = listOf(
    "Transaction Center", "Offers", "Smart Offers", "Quick Dial", "Auto Replies", "Authorized Senders",
    "Auto Renewals", "Rescheduled Transactions", "Auto Topup", "Tokens", "Settings",
)

@Composable
private fun ScreenHost() {
    var screen by rememberSaveable { mutableStateOf("Home") }
    BackHandler(enabled = screen != "Home") { screen = BackTarget.parent(screen) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(screen, style = MaterialTheme.typography.headlineSmall)
        when (screen) {
            "Home" -> {
                HomeScreen(onOpenTransactionCenter = { screen = "Transaction Center" })
                HOME_LINKS.forEach { title ->
                    TextButton(onClick = { screen = title }, Modifier.fillMaxWidth()) { Text(title) }
                }
            }
            "Transaction Center" -> TransactionCenterScreen(onBack = { screen = BackTarget.parent(screen) })
            else -> TextButton(onClick = { screen = BackTarget.parent(screen) }) { Text("Back") }
        }
    }
}

@Composable
fun TelnoTroTheme(content: @Composable () -> Unit) {
    val dark = Palette.dark
    val accent = Color(0xFF16843A)
    // The light scheme overrides only primary and secondary; other roles keep Material defaults.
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
    // SideEffect runs after every successful recomposition, so the window colours are re-applied
    // whenever Palette.dark changes.
    SideEffect {
        // When the view's context is not an Activity, the bar styling is skipped and content still
        // renders.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        val bar = if (dark) Palette.page.toArgb() else Color.White.toArgb()
        window.statusBarColor = bar
        window.navigationBarColor = bar
        WindowCompat.getInsetsController(window, view).apply {
            // A light appearance means dark icons: dark icons on white bars, light icons on the
            // dark page colour.
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }

    MaterialTheme(colorScheme = colors) {
        Surface(
            Modifier.fillMaxSize(),
            color = if (dark) Palette.page else Color.White,
            contentColor = if (dark) Palette.text else Color.Black,
            content = content,
        )
    }
}

/*
 * Keeps the light/dark choice in Compose state and resolves every colour role to its dark or light
 * value on each read. Calling load with the store before first paint restores the saved choice;
 * set updates the state first, then persists "1" or "0".
 */
package com.telnotro.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.telnotro.app.data.LocalStore

/**
 * Theme palette: the colours the UI reads. The getters track [dark] so a
 * toggle repaints instantly; the choice is persisted in the [LocalStore].
 */
object Palette {
    private const val KEY = "appearance_dark"

    /**
     * Compose snapshot state, so composables reading any getter below recompose when it flips.
     */
    var dark by mutableStateOf(false)

    fun load(store: LocalStore) {
        // Any stored value other than "1", including none at all, selects light mode.
        dark = store.rawPref(KEY) == "1"
    }

    fun set(store: LocalStore, isDark: Boolean) {
        dark = isDark
        store.setRawPref(KEY, if (isDark) "1" else "0")
    }

    val card get() = if (dark) Color(0xFF1F2823) else Color(0xFFFFFFFF)
    val page get() = if (dark) Color(0xFF121814) else Color(0xFFF7F9F8)
    val text get() = if (dark) Color(0xFFECF0ED) else Color(0xFF1B1B1B)
    val sub get() = if (dark) Color(0xFFB4BDB7) else Color(0xFF4A4F4C)
    val softGreen get() = if (dark) Color(0xFF1B3A27) else Color(0xFFE8F5E9)
    val softRed get() = if (dark) Color(0xFF42222A) else Color(0xFFFFEBEE)
    val softAmber get() = if (dark) Color(0xFF3F3218) else Color(0xFFFFF3E0)
    val softBlue get() = if (dark) Color(0xFF1A3142) else Color(0xFFE3F2FD)
    val soft get() = if (dark) Color(0xFF2A332E) else Color(0xFFF1F3F2)
    val line get() = if (dark) Color(0xFF3C4741) else Color(0xFFD0D5D2)
    val darkGreen get() = if (dark) Color(0xFF6FD08F) else Color(0xFF0F5C29)
    /**
     * In light mode this reuses the top-level Green constant instead of its own literal.
     */
    val green get() = if (dark) Color(0xFF3FB868) else Green
    val red get() = if (dark) Color(0xFFEF7A85) else Color(0xFFC62828)
    val amber get() = if (dark) Color(0xFFF2B84B) else Color(0xFFB26A00)
    val cream get() = if (dark) Color(0xFF2E2A1E) else Color(0xFFFFF8E7)
}

/** The brand green, as the theme's accent. */
val Green = Color(0xFF16843A)

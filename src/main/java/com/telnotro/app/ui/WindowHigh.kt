/*
 * Wraps content in a full-width box whose height is fixed to the screen height in dp, so the
 * content is given a bounded height.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/**
 * Gives a screen the window's height. ScreenHost lays its screens out in a scrolling column, which
 * measures them with no height limit; a screen whose list fills the rest of the page (weight) and
 * scrolls by itself needs a bounded height to do so.
 */
@Composable
fun WindowHigh(content: @Composable () -> Unit) {
    // The height comes from the configuration's whole screen, not from the space left below other
    // content, so the box is always one screen tall.
    Box(Modifier.fillMaxWidth().height(LocalConfiguration.current.screenHeightDp.dp)) { content() }
}

/*
 * Fills the area to the right of an open drawer with an invisible tap target that closes the
 * drawer by setting the shared state to false.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun BoxWithConstraintsScope.DrawerOpenerBox(drawerState: MutableState<Boolean>) {
    // Drawer width is the available width minus 56dp, capped at 360dp: maxWidth 400dp gives 344dp
    // and 480dp gives 360dp.
    val drawerWidth = minOf(maxWidth - 56.dp, 360.dp)
    val interactionSource = remember { MutableInteractionSource() }
    // The start padding makes the tap area begin where the drawer ends, and indication = null
    // means taps show no ripple.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .padding(start = drawerWidth)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { drawerState.value = false },
            ),
    )
}

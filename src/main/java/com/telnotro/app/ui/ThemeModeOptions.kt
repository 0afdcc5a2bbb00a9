/*
 * Shows two radio rows, light and dark, for choosing the theme. A click on a row and a click on
 * its radio button both call Palette.set with a new LocalStore built from the context and that
 * row's dark flag. The selected row is the one whose flag equals Palette.dark.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore

@Composable
internal fun ThemeModeOptions(context: Context) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each pair links a dark flag to its label: false is "Light Mode" and true is "Dark Mode".
        listOf(false to "Light Mode", true to "Dark Mode").forEach { (isDark, label) ->
            Row(
                Modifier.fillMaxWidth().clickable { Palette.set(LocalStore(context), isDark) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selection comes from Palette.dark, not from local state, so the radio shows
                // whatever Palette.dark holds at composition.
                RadioButton(
                    selected = Palette.dark == isDark,
                    onClick = { Palette.set(LocalStore(context), isDark) },
                    colors = RadioButtonDefaults.colors(selectedColor = Green),
                )
                // The label colour comes from Palette.text, so it depends on the current palette.
                Text(label, color = Palette.text)
            }
        }
    }
}

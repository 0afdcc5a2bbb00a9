/*
 * Holds one condition string and, when invoked inside a Row, shows it as a single line of small
 * body text from the theme.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** RowScope.Text for condition labels in auto-reply cards */
internal class AutoReplyConditionLabel(private val cond: String) {
    @Composable
    operator fun RowScope.invoke() {
        // Setting maxLines to 1 stops a long condition from wrapping, so it takes only one line in
        // the row.
        Text(
            text = cond,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
        )
    }
}

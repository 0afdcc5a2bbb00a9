/*
 * Renders a group name as a small title line in a lazy list item, tinted ChainGreen.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class GroupHeader(private val group: String) {

    @Composable
    operator fun LazyItemScope.invoke() {

        Text(
            group,
            Modifier.padding(top = 8.dp),
            color = ChainGreen,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/*
 * Draws a group name as a small title in ChainGreen with 8 dp of top padding; as a LazyItemScope
 * extension it can only be called from lazy list item content.
 */
package com.telnotro.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ChainGroupHeader(group: String) {
    Text(
                        group,
                        color = ChainGreen,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
}

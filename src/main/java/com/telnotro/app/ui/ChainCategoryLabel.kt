package com.telnotro.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnotro.app.network.ChainOffer

/**
 * Tab label showing the category name and how many chain entries belong to it;
 * the selected tab is drawn in ChainGreen and semi-bold.
 */
@Composable
internal fun ChainCategoryLabel(
    label: String,
    selected: Boolean,
    chain: MutableState<List<ChainOffer>>,
    category: String,
) {
    // Counts only entries with exactly this category. Reading chain.value here recomposes the
    // label when the chain changes. For example, two matches with label "Data" show "Data (2)".
    val size = chain.value.count { it.category == category }
    Text(
        "$label ($size)",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = if (selected) ChainGreen else Palette.sub,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

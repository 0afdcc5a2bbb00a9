package com.telnotro.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A filled pill with centred [text]: tappable when [onClick] is set, a plain chip when it is null.
 */
@Composable
internal fun PillButton(
    text: String,
    bgColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 13.sp,
    horizontalPadding: Dp = 12.dp,
    verticalPadding: Dp = 8.dp,
    onClick: (() -> Unit)?,
) {
    val label: @Composable () -> Unit = {
        Text(
            text,
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding),
            color = textColor,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
    if (onClick != null) {
        Surface(onClick = onClick, modifier = modifier, shape = MaterialTheme.shapes.small, color = bgColor, content = label)
    } else {
        Surface(modifier = modifier, shape = MaterialTheme.shapes.small, color = bgColor, content = label)
    }
}

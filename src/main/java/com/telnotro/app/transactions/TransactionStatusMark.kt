/*
 * Draws compact status marks for transaction rows in Compose. TransactionStatusMark classifies a
 * status string with StatusMarkKind.of and shows a green check, a red cross, animated processing
 * bars, or nothing. VerifiedTick uses the same classification, so its icon can only appear where
 * the check mark would. ProcessingIndicator drives two bar opacities from one infinite transition,
 * and the file-private colors keep the marks consistent.
 */
package com.telnotro.app.transactions

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-opacity ARGB colors, visible only in this file, so every mark drawn here uses the same
 * palette.
 */
private val MarkGreen = Color(0xFF16843A)
private val MarkRed = Color(0xFFD32F2F)
private val MarkAmber = Color(0xFFB26A00)

/**
 * Processing mark: two small bars whose opacity animates out of phase.
 */
@Composable
fun ProcessingIndicator(modifier: Modifier = Modifier, color: Color = MarkAmber) {
    // The bars fade in opposite directions so one is always visible.
    val transition = rememberInfiniteTransition(label = "processing")
    // Both animations share the same transition, duration and easing, so level1 + level2 always
    // stays 1.25: at the start the bars are 0.25 and 1, halfway both are 0.625.
    val level1 by transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "l1",
    )
    val level2 by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "l2",
    )
    // The content description sits on the whole column, so accessibility services hear
    // "Processing" once instead of two unlabeled boxes.
    Column(
        modifier = modifier.describe("Processing"),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Alpha comes before background in the chain, so the fade applies to the drawn bar itself.
        Box(Modifier.width(16.dp).height(3.dp).alpha(level1).background(color, RoundedCornerShape(2.dp)))
        Box(Modifier.width(16.dp).height(3.dp).alpha(level2).background(color, RoundedCornerShape(2.dp)))
    }
}

/** Adds a content description for accessibility. */
private fun Modifier.describe(description: String): Modifier =
    this.then(Modifier.semantics { contentDescription = description })

@Composable
fun TransactionStatusMark(status: String) {
    when (StatusMarkKind.of(status)) {
        StatusMarkKind.SUCCESS -> Text("✓", color = MarkGreen, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        StatusMarkKind.PROCESSING -> ProcessingIndicator()
        StatusMarkKind.FAILED -> Text("✕", color = MarkRed, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // An unrecognised status renders nothing, leaving the slot empty.
        StatusMarkKind.NONE -> Unit
    }
}

/**
 * Green verified icon, shown for successful statuses when [clearedByAdmin]
 * is set.
 */
@Composable
fun VerifiedTick(status: String, clearedByAdmin: Boolean = true) {
    // clearedByAdmin defaults to true, so callers that omit it get the tick on every successful
    // status.
    if (clearedByAdmin && StatusMarkKind.of(status) == StatusMarkKind.SUCCESS) {
        Icon(
            imageVector = Icons.Default.Verified,
            contentDescription = "Verified",
            modifier = Modifier.size(16.dp),
            tint = MarkGreen,
        )
    }
}

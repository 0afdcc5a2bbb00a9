/*
 * Renders one transaction as a clickable card. It combines the transaction's own fields with two
 * values read from the local store: the time of a waiting retry and whether the verified tick
 * shows. Both store reads are cached per row with remember and keyed on the fields they depend on.
 * A clock state, advanced by an effect while a retry waits, drives the countdown text.
 */
package com.telnotro.app.transactions

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.sms.parseIsoDate
import com.telnotro.app.ui.Palette
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * One row of the Transaction Center list: the customer, the offer and amount, the response line
 * ([TransactionDetailText.response]), the arrival time, the countdown of a waiting automatic retry
 * ([RetryCountdown]) and the status with its [TransactionStatusMark] and [VerifiedTick]. A tap runs
 * [onClick] and a long press [onLongClick]; in selection mode a checkbox shows [isSelected].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SharedTransactionRow(
    tx: LiveTransactionDto,
    modifier: Modifier = Modifier,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val context = LocalContext.current
    // The store is read once per row and status, not on every recomposition. Read failures show
    // no countdown and no tick.
    val retryAt = remember(tx.providerCode, tx.status) {
        if (tx.providerCode.isBlank()) null else runCatching {
            // The map is looked up by the upper-cased provider code. A code with no waiting retry
            // gives null, which hides the countdown and starts no ticking effect.
            RetryCountdown.waiting(LocalStore(context).loadScheduledRenewals())[tx.providerCode.uppercase()]
        }.getOrNull()
    }
    // offerName is part of the key because showBadge takes it, so renaming the offer re-reads the
    // badge.
    val verified = remember(tx.providerCode, tx.status, tx.offerName) {
        runCatching { StrictVerify.showBadge(LocalStore(context), tx.status, tx.providerCode, tx.offerName) }
            .getOrDefault(false)
    }
    // now starts at composition time and only the effect below advances it, so without a waiting
    // retry it stays fixed.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    if (retryAt != null) {
        // Ticks once a second until the retry is due.
        LaunchedEffect(retryAt) {
            // Refreshed before the loop so a restarted effect does not show a stale time. Example:
            // a retry due 3 s ahead updates about three times, then the loop ends. A new retryAt
            // restarts the effect, and leaving composition cancels it.
            now = System.currentTimeMillis()
            while (now < retryAt) {
                delay(1_000)
                now = System.currentTimeMillis()
            }
        }
    }
    // Name first, then phone. A blank phone, or one holding the literal text "null", counts as
    // missing.
    val customer = tx.customerName?.takeIf { it.isNotBlank() }
        ?: tx.customerPhone?.takeIf { it.isNotBlank() && it != "null" }
        ?: "Unknown client"
    val time = parseIsoDate(tx.receivedAt)?.let {
        // A new formatter is built on each recomposition. It gives day, short month name and
        // 24-hour time in the device locale. A null or unparseable receivedAt leaves time null and
        // hides the line.
        SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault()).format(it)
    }

    // Tap and long press cover the whole card. Selection shows in the container colour as well as
    // in the checkbox.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) Palette.softGreen else Palette.card,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (isSelectionMode) {
                // The new checked value is ignored and onClick runs, so toggling takes the same
                // path as tapping the row.
                Checkbox(checked = isSelected, onCheckedChange = { onClick() })
            }
            // weight(1f) gives the text column the width left over after the checkbox and the
            // status column.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = customer,
                    color = Palette.text,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null or blank offer name shows as "Unmatched". The amount is printed as it is,
                // after KES.
                Text(
                    text = "${tx.offerName?.takeIf { it.isNotBlank() } ?: "Unmatched"} · KES ${tx.amount}",
                    color = Palette.sub,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Capped at two lines with an ellipsis.
                Text(
                    text = TransactionDetailText.response(tx.status, tx.responseHistory, tx.failureReason),
                    color = Palette.sub,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (time != null) {
                    Text(text = time, color = Palette.sub, style = MaterialTheme.typography.labelSmall)
                }
                if (retryAt != null) {
                    // Recomputed from now each second while the effect runs.
                    Text(
                        text = RetryCountdown.text(retryAt, now),
                        color = Palette.text,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    TransactionStatusMark(tx.status)
                    // The cached store result is passed as clearedByAdmin.
                    VerifiedTick(tx.status, clearedByAdmin = verified)
                }
                // The raw status string is shown under the marks.
                Text(text = tx.status, color = Palette.sub, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

package com.telnotro.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.LocalStore
import com.telnotro.app.model.ScheduledRenewal
import com.telnotro.app.network.LiveTransactionDto
import com.telnotro.app.transactions.PagerScrollToPage
import com.telnotro.app.transactions.RecommendationMessage
import com.telnotro.app.transactions.ResponseCarousel
import com.telnotro.app.transactions.ResponsePage
import com.telnotro.app.transactions.ResponseTone
import com.telnotro.app.transactions.RetryIcon
import com.telnotro.app.transactions.StatusMarkKind
import com.telnotro.app.transactions.StrictVerify
import com.telnotro.app.transactions.TransactionDetailText
import com.telnotro.app.transactions.TransactionEvents
import com.telnotro.app.transactions.TransactionStatusMark
import com.telnotro.app.transactions.VerifiedTick
import com.telnotro.app.transactions.enqueueFallbackSync
import com.telnotro.app.transactions.fallbackOfferState
import com.telnotro.app.transactions.findScheduledRenewal
import com.telnotro.app.transactions.markSuccessfulByOwner
import com.telnotro.app.transactions.retryTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One transaction: its status, customer, offer and USSD code, the USSD responses and Safaricom
 * messages one page at a time ([ResponseCarousel]), the notice for an already-recommended customer,
 * its offer's renewal and fallback state, and the Retry and Mark successful actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TransactionDetailScreen(tx: LiveTransactionDto, onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { LocalStore(context) }
    val scope = rememberCoroutineScope()
    val cachedOffers = remember { mutableStateOf(store.cachedOffers()) }
    val offer = remember(tx.id) {
        cachedOffers.value.firstOrNull {
            it.id == tx.offerName || it.name.equals(tx.offerName, ignoreCase = true) || it.code == tx.offerCode
        }
    }

    val isRetryingNow = remember { mutableStateOf(false) }
    val retryAttemptCount = remember { mutableStateOf(0) }
    val retryResponses = remember { mutableStateOf(emptyList<String>()) }
    val actualUssdResponse = remember { mutableStateOf<String?>(null) }
    val retryCurrentStatusDisplay = remember { mutableStateOf<String?>(null) }
    val readStatus = remember { mutableStateOf(tx.readStatus) }
    val currentStatus = remember { mutableStateOf(tx.status) }
    val retryStatus = remember { mutableStateOf(tx.retryStatus) }
    // A mark by the owner wins over a retry's verdict.
    val status = if (currentStatus.value == "SUCCESSFUL") "SUCCESSFUL"
    else retryCurrentStatusDisplay.value ?: currentStatus.value
    val successful = StatusMarkKind.of(status) == StatusMarkKind.SUCCESS
    val changes by TransactionEvents.changed.collectAsState()

    // Read again after every retry, mark and change (a confirmation SMS), so new responses and
    // messages show.
    val pages by produceState(emptyList<ResponsePage>(), retryAttemptCount.value, status, changes) {
        value = withContext(Dispatchers.IO) {
            val log = store.responseLog()
            val code = tx.providerCode
            val messages = if (code.isBlank()) emptyList() else runCatching { log.confirmations(code) }.getOrDefault(emptyList())
            ResponseCarousel.build(
                saved = if (code.isBlank()) emptyList() else log.responses(code),
                attempts = tx.chainAttempts,
                history = tx.responseHistory,
                fallback = TransactionDetailText.response(tx.status, tx.responseHistory, tx.failureReason),
                finalStatus = status,
                confirmation = messages.firstOrNull()?.body,
                moreConfirmations = messages.drop(1).map { it.body },
            )
        }
    }
    val verified by produceState(false, status) {
        value = withContext(Dispatchers.IO) {
            runCatching { StrictVerify.showBadge(store, status, tx.providerCode, tx.offerName) }.getOrDefault(false)
        }
    }
    val renewal by produceState<ScheduledRenewal?>(null, tx.id) {
        value = withContext(Dispatchers.IO) { findScheduledRenewal(store, tx, offer) }
    }
    val fallback by produceState(Triple<String?, Boolean, Boolean>(null, false, false), tx.id) {
        value = withContext(Dispatchers.IO) { fallbackOfferState(store, offer, cachedOffers) }
    }

    Page("Transaction", onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TransactionStatusMark(status)
                Text(status, color = Palette.text, fontWeight = FontWeight.SemiBold)
                VerifiedTick(status, clearedByAdmin = verified)
            }
            Text(
                tx.customerName?.takeIf { it.isNotBlank() } ?: tx.customerPhone?.takeIf { it.isNotBlank() } ?: "Unknown client",
                color = Palette.text,
                style = MaterialTheme.typography.titleMedium,
            )
            tx.customerPhone?.takeIf { it.isNotBlank() && it != tx.customerName }?.let { Text(it, color = Palette.sub) }
            Text("${tx.offerName?.takeIf { it.isNotBlank() } ?: "Unmatched"} · KES ${tx.amount}", color = Palette.sub)
            Text("Code: ${tx.providerCode}", color = Palette.sub, style = MaterialTheme.typography.bodySmall)
            TransactionDetailText.ussd(tx.ussdPattern, tx.offerName, cachedOffers.value)?.let {
                Text("USSD: $it", color = Palette.sub, style = MaterialTheme.typography.bodySmall)
            }

            if (pages.isNotEmpty()) ResponsePager(pages)

            RecommendationMessage.forResponse(
                actualUssdResponse.value ?: TransactionDetailText.response(tx.status, tx.responseHistory, tx.failureReason),
                tx.customerPhone,
            )?.let { notice ->
                Text(
                    notice,
                    color = Palette.text,
                    modifier = Modifier.fillMaxWidth().background(Palette.cream, RoundedCornerShape(8.dp)).padding(12.dp),
                )
            }
            renewal?.let { Text("Renewal scheduled for ${it.scheduledDateTime}", color = Palette.sub) }
            if (fallback.second) {
                Text(
                    if (fallback.third) "Fallback offers set up (paused)" else "Fallback offers set up",
                    color = Palette.sub,
                )
            }
            retryResponses.value.takeIf { it.isNotEmpty() }?.let { responses ->
                Text("Retries: ${retryAttemptCount.value}", color = Palette.sub, fontWeight = FontWeight.SemiBold)
                responses.forEach { Text(it, color = Palette.sub, style = MaterialTheme.typography.bodySmall) }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    enabled = !isRetryingNow.value && !successful,
                    onClick = {
                        isRetryingNow.value = true
                        scope.launch(Dispatchers.IO) {
                            retryTransaction(
                                store, tx, context, { TransactionEvents.notifyChanged() }, isRetryingNow,
                                retryAttemptCount, retryResponses, actualUssdResponse, retryCurrentStatusDisplay,
                            )
                            enqueueFallbackSync(context)
                        }
                    },
                ) {
                    RetryIcon(successful)
                    Text(if (isRetryingNow.value) " Retrying…" else " Retry")
                }
                if (!successful) {
                    OutlinedButton(onClick = {
                        scope.launch(Dispatchers.IO) {
                            markSuccessfulByOwner(store, tx, context, {}, readStatus, currentStatus, retryStatus)
                        }
                    }) { Text("Mark successful") }
                }
            }
        }
    }
}

/** The response pages, one at a time, with arrows and the page count. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ResponsePager(pages: List<ResponsePage>) {
    val pager = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth()) { index ->
        val page = pages[index]
        val (tint, back) = when (page.tone) {
            ResponseTone.SUCCESS -> Palette.green to Palette.softGreen
            ResponseTone.FAILED -> Palette.red to Palette.softRed
            ResponseTone.NEUTRAL -> Palette.sub to Palette.soft
        }
        Column(
            Modifier.fillMaxWidth().background(back, RoundedCornerShape(8.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(page.title, color = tint, style = MaterialTheme.typography.labelLarge)
            Text(page.text, color = Palette.text)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            enabled = pager.currentPage > 0,
            onClick = { scope.launch { PagerScrollToPage(pager, pager.currentPage - 1).scroll() } },
        ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous response") }
        Text("${pager.currentPage + 1} / ${pages.size}", color = Palette.sub)
        IconButton(
            enabled = pager.currentPage < pages.lastIndex,
            onClick = { scope.launch { PagerScrollToPage(pager, pager.currentPage + 1).scroll() } },
        ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next response") }
    }
}

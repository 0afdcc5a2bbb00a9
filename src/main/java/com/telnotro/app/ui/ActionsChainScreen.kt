/*
 * Compose screen for editing one offer's two ordered fallback lists, "ALREADY_RECOMMENDED" and
 * "FAILED", which are kept together in a single chain of ChainOffer entries. It first shows the
 * chain held on the device, then launches a background sync whose stored result replaces it. Stock
 * offers for the pickers load the same way, from the network with a local fallback. Every change
 * (stock pick, form save, removal or reorder) builds a complete new chain and passes it to
 * saveOffers. saveOffers writes it to the store, queues the background upload and starts another
 * sync. The chain and pending states are MutableState objects shared between the composables and
 * these helpers, so the last write wins.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnotro.app.data.FallbackConfigStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.ChainOffer
import com.telnotro.app.network.OfferDto
import com.telnotro.app.network.OfferSync
import com.telnotro.app.network.OffersClient
import com.telnotro.app.network.UssdChainClient
import com.telnotro.app.offline.FallbackSyncWorker
import com.telnotro.app.utils.ExpressUssd
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accent colour for this screen: the selected chip border, the "synced" status text and the add
 * button.
 */
internal val ChainGreen = Green

/**
 * Move an item within a list by [by] positions (-1 = up, +1 = down).
 * A move that would run off either end (or point out of the list) returns [list] unchanged.
 * Pure; no Android dependencies. */
fun <T> moved(list: List<T>, from: Int, by: Int): List<T> {
    // Both the source and the target must be indices of the original list, so a move up from the
    // first item or down from the last returns the same list.
    val to = from + by
    if (from !in list.indices || to !in list.indices) return list
    // Removal shrinks the list by one before the insert, so a valid target is at most the new size
    // and add cannot throw. Example: [a, b, c] with from 2 and by -1 gives to 1; removeAt(2)
    // leaves [a, b], and add(1, c) gives [a, c, b].
    return list.toMutableList().also { it.add(to, it.removeAt(from)) }
}

/**
 * The offers the picker may offer for a list. An offer is addable only if it is not already in
 * the list, is not [primaryId], and is a real synced offer (a valid UUID) rather than a
 * device-local "seed" offer. */
fun addableOffers(all: List<OfferDto>, chain: List<ChainOffer>, primaryId: String = ""): List<OfferDto> {
    // Taken ids come only from the entries passed in. Callers pass the entries of one category, so
    // an offer already in the other list is still addable there. Adding primaryId keeps the
    // screen's own offer out of its chain.
    val taken = chain.map { it.offerId }.toSet() + primaryId
    return all.filter {
        // UUID.fromString throws on an id it cannot parse, and runCatching turns that into a
        // failed result, so such offers are dropped rather than crashing the filter. An offer with
        // a well-formed id is still dropped if its syncState is "seed".
        it.id !in taken && it.syncState != "seed" && runCatching { UUID.fromString(it.id) }.isSuccess
    }
}

/** Per-offer fallback chain with "Already Recommended" and "Failed" tabs. */
@Composable
fun ActionsChainScreen(sessionToken: String, offer: OfferDto, back: () -> Unit) {
    val ctx = LocalContext.current
    val local = remember { LocalStore(ctx) }
    // The clients are rebuilt whenever sessionToken changes, so requests carry the current token.
    // The LocalStore above is created once for as long as the screen stays composed.
    val client = remember(sessionToken) {
        UssdChainClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL, sessionToken, null, local)
    }
    val offerClient = remember(sessionToken) {
        OffersClient(com.telnotro.app.BuildConfig.TELNOTRO_BASE_URL, sessionToken, ctx)
    }
    // Local-first: chains live on the device (FallbackConfigStore).
    val store = remember { local.fallbackConfigs() }

    // Seeded from device data so the list shows at once; syncAndRefresh later overwrites it with
    // the stored config.
    val chain = remember { mutableStateOf(localList(store, offer, client)) }
    // With no stored config for this offer, nothing is shown as waiting to sync.
    val pending = remember { mutableStateOf(store.load(offer.id)?.pending ?: false) }
    // Starts from the locally cached offers; reloadStock swaps in the network list when it
    // arrives.
    val stock = remember { mutableStateOf(offerClient.listLocal()) }
    // The selected tab: it filters the visible list and the picker, and it is the default category
    // for a new form entry.
    var category by remember { mutableStateOf("ALREADY_RECOMMENDED") }
    var addingAction by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ChainOffer?>(null) }
    var purchase by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    fun reloadStock() {
        scope.launch(Dispatchers.IO) {
            // Any failure of the network list (offline, server or parse error) falls back to the
            // local list. The state is then written on the main thread.
            val fresh = try { offerClient.list() } catch (_: Throwable) { offerClient.listLocal() }
            withContext(Dispatchers.Main) { stock.value = fresh }
        }
    }

    // Runs again only when the token or the offer changes. Both calls just launch work into scope
    // and return at once.
    LaunchedEffect(sessionToken, offer.id) {
        syncAndRefresh(scope, store, offer, client, chain, pending)
        reloadStock()
    }

    // Add/edit action form replaces the list screen while open.
    if (addingAction || editing != null) {
        // The form takes over the whole screen. The return below stops the list and the picker
        // dialog from composing while it is open. In onSave, an edit replaces the entry in place,
        // so an entry moved to the other category keeps its position in the whole chain. The tab
        // then switches to the saved entry's category so it is visible.
        OfferActionForm(
            offer = editing,
            defaultCategory = category,
            existing = chain.value,
            stock = stock.value,
            primaryId = offer.id,
            onCancel = { addingAction = false; editing = null },
            onSave = { edited, original ->
                // Add appends; edit replaces the entry with the same offer id and category.
                val next = if (original == null) chain.value + edited
                           else chain.value.map { e ->
                               if (e.offerId == original.offerId && e.category == original.category) edited else e
                           }
                saveOffers(store, offer, ctx, chain, pending, scope, client, next)
                category = edited.category
                addingAction = false
                editing = null
            },
        )
        return
    }

    if (picking) {
        // Candidates exclude the entries of the current tab and the screen's own offer.
        val candidates = addableOffers(stock.value, chain.value.filter { it.category == category }, offer.id)
        AlertDialog(
            onDismissRequest = { picking = false },
            title = { Text("Choose an offer") },
            text = {
                if (candidates.isEmpty()) {
                    Text(
                        "Every other offer is already in this list, or you have no other offers yet.",
                        color = Color.Gray,
                    )
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // groupBy keeps the order in which each product and each offer first
                        // appears in the stock list. An offer with an empty normalized product is
                        // listed under "Other".
                        candidates.groupBy { OfferSync.normalizeProduct(it.product) }.forEach { (product, offers) ->
                            item {
                                Text(
                                    product.ifEmpty { "Other" },
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Palette.darkGreen,
                                    modifier = Modifier.padding(top = 6.dp),
                                )
                            }
                            items(offers, key = { it.id }) { choice ->
                                Row(
                                    Modifier.fillMaxWidth()
                                        .clickable {
                                            // A picked stock offer becomes an active, linked entry
                                            // in the current tab. Its code is the offer's
                                            // executable code, and the entry copies the offer's
                                            // product, validity and SIM.
                                            val entry = ChainOffer(
                                                offerId = choice.id,
                                                category = category,
                                                name = choice.name,
                                                price = choice.price.toInt(),
                                                ussdCode = choice.executableCode,
                                                active = true,
                                                product = choice.product,
                                                validity = choice.validity,
                                                dialingSim = choice.dialingSim,
                                            )
                                            // Appending to the whole chain makes the new entry the
                                            // last one in its tab.
                                            val next = chain.value + entry
                                            saveOffers(store, offer, ctx, chain, pending, scope, client, next)
                                            picking = false
                                        }
                                        .background(Palette.cream, RoundedCornerShape(8.dp))
                                        .padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(choice.name, fontWeight = FontWeight.Medium)
                                        // The price is shown as a whole number via toLong.
                                        Text("R ${choice.price.toLong()}", color = Palette.darkGreen, style = MaterialTheme.typography.bodySmall)
                                        if (choice.executableCode.isNotEmpty()) {
                                            Text(choice.executableCode, style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { picking = false; addingAction = true }) { Text("New custom") } },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("Cancel") } },
        )
    }

    // The Box fills the space left on the page so the add button can be aligned to its
    // bottom-right corner over the list.
    Page("Offer Actions", back) {
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize()) {
            Text("For ${offer.name}", color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(10.dp))

            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                    // The tab chips only set category; the list below and the picker both follow
                    // it on the next composition.
                    listOf(
                        "ALREADY_RECOMMENDED" to "Already Recommended",
                        "FAILED" to "Failed",
                    ).forEach { (value, label) ->
                val selected = category == value
                Surface(
                    modifier = Modifier.clickable { category = value },
                    shape = RoundedCornerShape(50),
                    color = if (selected) Palette.softGreen else Palette.soft,
                    border = if (selected) BorderStroke(1.dp, ChainGreen) else null,
                ) {
                    Text(
                        label,
                        color = if (selected) Color.Black else Palette.darkGreen,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                        }
            }
        }
        // The pending flag comes from the stored config, so this text changes only after a save or
        // a sync updates that state.
        Text(
            if (pending.value) "Saved on this phone. Will sync when you are online."
            else "Saved and synced.",
            color = if (pending.value) Color(0xFFB26A00) else ChainGreen,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 6.dp),
        )
        // Shows the status of the last Buy tap, if any.
        if (purchase.isNotBlank()) Text(purchase, color = Palette.sub, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))

        // Positions in this filtered list are positions within the tab, not within the whole
        // chain.
        val list = chain.value.filter { it.category == category }
        if (list.isEmpty()) {
            Text("No offers here yet. Tap + to add one.", color = Color.Gray)
        } else {
            // The bottom padding lets the last row scroll clear of the floating add button.
            LazyColumn(contentPadding = PaddingValues(bottom = 88.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key joins offerId and category. The picker and the form both refuse an id
                // already in the same category, so keys stay distinct within a tab.
                items(list, key = { it.offerId + it.category }) { e ->
                    val idx = list.indexOf(e)
                    Row(
                        Modifier.fillMaxWidth().background(Palette.cream, RoundedCornerShape(10.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // Numbering is 1-based within the tab. An entry with no name shows the
                            // first 8 characters of its offer id instead.
                            Text("${idx + 1}. ${e.name.ifEmpty { e.offerId.take(8) }}")
                            Text("R ${e.price.toLong()}",
                                color = Palette.darkGreen, style = MaterialTheme.typography.bodySmall)
                            if (e.ussdCode.isNotEmpty()) {
                                Text(e.ussdCode, style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                            }
                        }
                        Text("Buy", color = Palette.darkGreen, style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(end = 8.dp).clickable {
                                purchase = "Dialing ${e.name}..."
                                // The status reads "Dialing" until the purchase callback replaces
                                // it with the state and evidence that ExpressUssd reads from the
                                // result.
                                scope.launchChainPurchase(ctx, e, "R ${e.price}", client) { purchase = "${ExpressUssd.stateOf(it)}: ${ExpressUssd.evidenceOf(it)}" }
                            })
                        // Setting editing makes the next composition show the form filled from
                        // this entry.
                        Text("Edit", color = Palette.darkGreen, style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.clickable { editing = e })
                        Text("Remove", color = Palette.red, style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.clickable {
                                // Matching on both offerId and category removes only this tab's
                                // entry; the same offer in the other list is kept.
                                val next = chain.value.filterNot { it.offerId == e.offerId && it.category == e.category }
                                saveOffers(store, offer, ctx, chain, pending, scope, client, next)
                            })
                        Row(Modifier.padding(start = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Up is disabled for the first row of the tab and drawn grey.
                            Text("▲", color = if (idx > 0) Palette.darkGreen else Color.LightGray,
                                modifier = Modifier.clickable(enabled = idx > 0) {
                                    // The whole chain holds both categories, so the entry moves to
                                    // the place of the one above it in this category's list.
                                    val from = chain.value.indexOf(e)
                                    // Example: chain [F1, A1, F2, A2] on the Already Recommended
                                    // tab gives list [A1, A2]. Moving A2 up: from is 3 and A1 is
                                    // at 1, so by is -2; removeAt(3) leaves [F1, A1, F2], and
                                    // add(1, A2) gives [F1, A2, A1, F2]. The FAILED order is
                                    // unchanged.
                                    val next = moved(chain.value, from, chain.value.indexOf(list[idx - 1]) - from)
                                    saveOffers(store, offer, ctx, chain, pending, scope, client, next)
                                })
                            Spacer(Modifier.width(4.dp))
                            // Down is disabled for the last row of the tab.
                            Text("▼", color = if (idx < list.size - 1) Palette.darkGreen else Color.LightGray,
                                modifier = Modifier.clickable(enabled = idx < list.size - 1) {
                                    val from = chain.value.indexOf(e)
                                    // Example: same chain, moving A1 down: from is 1 and A2 is at
                                    // 3, so by is 2; removeAt(1) leaves [F1, F2, A2], and add(3,
                                    // A1) gives [F1, F2, A2, A1].
                                    val next = moved(chain.value, from, chain.value.indexOf(list[idx + 1]) - from)
                                    saveOffers(store, offer, ctx, chain, pending, scope, client, next)
                                })
                        }
                    }
                }
            }
        }
            }
            // Emitted last so it is drawn above the list.
            FloatingActionButton(
                onClick = {
                    reloadStock()
                    picking = true
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                containerColor = ChainGreen,
                contentColor = Color.White,
            ) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Filled.Add, "Add offer") }
        }
    }
}

/**
 * Full-page add/edit form for one chain entry. Field state is seeded from offer through remember
 * without keys. The form leaves composition whenever it closes, so each opening starts from the
 * entry it was given. onSave receives the built entry and the original, which is null for an add;
 * the caller decides whether to append or replace.
 */
@Composable
private fun OfferActionForm(
    offer: ChainOffer?,
    defaultCategory: String,
    existing: List<ChainOffer>,
    stock: List<OfferDto>,
    primaryId: String,
    onCancel: () -> Unit,
    onSave: (ChainOffer, ChainOffer?) -> Unit,
) {
    var name by remember { mutableStateOf(offer?.name ?: "") }
    var price by remember { mutableStateOf(offer?.price?.toString() ?: "") }
    var ussd by remember { mutableStateOf(offer?.ussdCode ?: "") }
    var category by remember { mutableStateOf(offer?.category ?: defaultCategory) }
    var active by remember { mutableStateOf(offer?.active ?: true) }
    var selected by remember { mutableStateOf<OfferDto?>(null) }
    var error by remember { mutableStateOf("") }
    var pickingOffer by remember { mutableStateOf(false) }
    // Predefined (linked) offers keep their name, price and code.
    val isPredefined = offer != null && !offer.custom || selected != null

    Page(if (offer == null) "Add Offer" else "Edit Offer", onCancel) {
        // Only a new entry can be linked to a stock offer; an edit keeps the link, or lack of one,
        // that it already has.
        if (offer == null) {
            TextButton(onClick = { pickingOffer = true }) { Text("Choose predefined offer") }
        }
        // isPredefined groups as (offer != null && !offer.custom) || selected != null. The three
        // fields therefore lock for an edited linked entry and after a stock pick, but stay
        // editable for a custom entry.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            enabled = !isPredefined,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = price,
            onValueChange = { price = it },
            label = { Text("Price") },
            enabled = !isPredefined,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = ussd,
            onValueChange = { ussd = it },
            label = { Text("USSD code") },
            enabled = !isPredefined,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Choosing the other chip here moves an edited entry to that list when saved.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "ALREADY_RECOMMENDED" to "Already Recommended",
                "FAILED" to "Failed",
            ).forEach { (value, label) ->
                val chosen = category == value
                Surface(
                    modifier = Modifier.clickable { category = value },
                    shape = RoundedCornerShape(50),
                    color = if (chosen) Palette.softGreen else Palette.soft,
                    border = if (chosen) BorderStroke(1.dp, ChainGreen) else null,
                ) {
                    Text(
                        label,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The active flag is saved with the entry; a stock pick resets it to true.
            Switch(checked = active, onCheckedChange = { active = it })
            Text("Active", modifier = Modifier.padding(start = 8.dp))
        }
        if (error.isNotEmpty()) {
            Text(error, color = Palette.red, style = MaterialTheme.typography.bodySmall)
        }
        // The price must trim to a whole Int: "12" passes, while "12.50" or an empty field gives
        // null and an error. The id checked for duplicates is the picked offer's id, else the
        // edited entry's id, else a fresh random UUID that no entry holds.
        Button(
            onClick = {
                val parsed = price.trim().toIntOrNull()
                val id = selected?.id ?: offer?.offerId ?: UUID.randomUUID().toString()
                if (name.isBlank() || parsed == null) {
                    error = "Enter a name and a price."
                } else if (existing.any { it !== offer && it.offerId == id && it.category == category }) {
                    // The duplicate check skips the edited entry by identity, so it never clashes
                    // with itself. Example: moving an entry from Already Recommended to Failed is
                    // refused if Failed already holds the same offer id.
                    error = "This offer is already in that list."
                } else {
                    // An offer picked in this form is linked to it. Otherwise an edit keeps the
                    // entry's id (and so its custom flag), and a brand-new entry is custom.
                    onSave(
                        selected?.let { s ->
                            ChainOffer(
                                offerId = id,
                                category = category,
                                name = name.trim(),
                                price = parsed,
                                ussdCode = ussd.trim(),
                                active = active,
                                product = s.product,
                                validity = s.validity,
                                dialingSim = s.dialingSim,
                            )
                        } ?: offer?.copy(category = category, name = name.trim(), price = parsed, ussdCode = ussd.trim(), active = active)
                        ?: ChainOffer.newCustom(name.trim(), parsed, ussd.trim(), category, active),
                        offer,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Save") }
    }

    if (pickingOffer) {
        // This picker filters against the category chosen in the form, which can differ from the
        // screen's tab.
        val filtered = addableOffers(stock, existing.filter { entry -> entry.category == category }, primaryId)
        AlertDialog(
            onDismissRequest = { pickingOffer = false },
            title = { Text("Choose predefined offer") },
            text = {
                if (filtered.isEmpty()) {
                    Text(
                        "Every other offer is already in this list, or you have no other offers yet.",
                        color = Color.Gray,
                    )
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        filtered.groupBy { OfferSync.normalizeProduct(it.product) }.forEach { (product, offers) ->
                            item {
                                Text(
                                    product.ifEmpty { "Other" },
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Palette.darkGreen,
                                    modifier = Modifier.padding(top = 6.dp),
                                )
                            }
                            items(offers, key = { it.id }) { it ->
                                Row(Modifier.fillMaxWidth()
                                    .background(Palette.cream, RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Selecting fills the fields and sets selected, which
                                        // locks them through isPredefined. The price is shown as a
                                        // whole number.
                                        selected = it
                                        pickingOffer = false
                                        name = it.name
                                        price = it.price.toInt().toString()
                                        ussd = it.executableCode
                                        active = true
                                    }
                                    .padding(10.dp)) {
                                    Column(Modifier.weight(1f)) {
                                        Text(it.name, fontWeight = FontWeight.Medium)
                                        Text("R ${it.price.toLong()}", color = Palette.darkGreen, style = MaterialTheme.typography.bodySmall)
                                        if (it.executableCode.isNotEmpty()) Text(it.executableCode, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pickingOffer = false }) { Text("Close") } },
        )
    }
}

/** Local-first read: the stored config first, otherwise the client's cached fallbacks. */
private fun localList(store: FallbackConfigStore, dto: OfferDto, client: UssdChainClient): List<ChainOffer> {
    // A stored config wins even when its list is empty; only when nothing is stored for this offer
    // does the client's cache supply the chain.
    val fromStore = store.load(dto.id)?.offers
    if (fromStore != null) return fromStore
    return client.cachedFallbacks(dto.id)
}

/** Save the full local config, enqueue the background upload, then sync. */
internal fun saveOffers(
    store: FallbackConfigStore,
    dto: OfferDto,
    ctx: Context,
    chain: MutableState<List<ChainOffer>>,
    pending: MutableState<Boolean>,
    scope: CoroutineScope,
    client: UssdChainClient,
    offers: List<ChainOffer>,
) {
    // The UI shows the config that the store returned, together with its pending flag. Because
    // this local write comes before any network work, an offline or failed sync still leaves the
    // change on the device.
    val cfg = store.save(dto.id, offers)
    chain.value = cfg.offers
    pending.value = cfg.pending
    // The background upload is queued on every save, in addition to the immediate sync attempt
    // below.
    FallbackSyncWorker.enqueue(ctx)
    syncAndRefresh(scope, store, dto, client, chain, pending)
}

/** Sync through the shared store, then show the stored config. */
private fun syncAndRefresh(
    scope: CoroutineScope,
    store: FallbackConfigStore,
    dto: OfferDto,
    client: UssdChainClient,
    chain: MutableState<List<ChainOffer>>,
    pending: MutableState<Boolean>,
) {
    // Runs on the IO dispatcher in the screen's coroutine scope, so it is cancelled if the screen
    // leaves composition. A failure in sync skips refresh, but the local load below still runs.
    scope.launch(Dispatchers.IO) {
        try {
            store.sync(client.asRemote())
            store.refresh(dto.id, client.asRemote())
        } catch (_: Throwable) {
            // Offline or server error: keep showing the local data.
        }
        // If nothing is stored for this offer, the state is left as it is rather than cleared.
        val cfg = store.load(dto.id)
        withContext(Dispatchers.Main) {
            if (cfg != null) {
                chain.value = cfg.offers
                pending.value = cfg.pending
            }
        }
    }
}

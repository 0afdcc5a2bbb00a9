/*
 * Renders the body of one smart-offer card: the name with a verified icon, an added/not-added
 * chip, a subtitle, the selling price and a row of action buttons. The offer's downloaded flag
 * drives the chip's text and colours, whether the edit and run-again buttons appear, and whether
 * the download button is weighted. The MutableState holders are never read here; each click builds
 * a new action object from them plus the offer and invokes it at once, so any changes to list,
 * dialog or status state happen inside those actions. Because the function extends ColumnScope, it
 * can only be called within a Column's content.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnotro.app.network.SmartOfferDto
import com.telnotro.app.network.SmartOffersClient
import kotlinx.coroutines.CoroutineScope

// Card body for a single smart offer in the SmartOffers list.
@Composable
internal fun ColumnScope.SmartOfferCardContent(
    offer: SmartOfferDto,
    scope: CoroutineScope,
    smartOffersClient: SmartOffersClient,
    context: Context,
    addAtAnotherPrice: MutableState<Boolean>,
    editingOfferForPrice: MutableState<SmartOfferDto?>,
    priceDialogInput: MutableState<String>,
    statusMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    online: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    offersList: MutableState<List<SmartOfferDto>>
) {
        // Local alias; every read below goes through dto, so offer and dto always refer to the
        // same object.
        val dto = offer
            // The 2dp spacedBy puts a uniform gap between the header row, subtitle, price and
            // actions.
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Row 1: bundle name (+ verified) + status chip
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weighting the left group 1f lets the status chip keep its natural width, so
                    // a long name is what gets squeezed.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f, fill = false) caps the name at the leftover space without
                        // stretching it, so the verified icon sits right after a short name and a
                        // long name ellipsizes on one line instead of pushing the icon out.
                        Text(
                            dto.name,
                            modifier = Modifier.weight(1f, fill = false),
                            color = Green,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The icon has a fixed 12dp size and no weight, so it is never shrunk by
                        // the name.
                        Icon(
                            Icons.Default.Verified,
                            contentDescription = "Smart Offer",
                            tint = Green,
                            modifier = Modifier.size(12.dp)
                        )
                    }
                    // Both the chip background here and its text below switch on the same flag:
                    // true gives soft green with "Added" in green, false gives soft amber with
                    // "!Added" in amber.
                    Surface(
                        color = if (dto.downloaded) Palette.softGreen else Palette.softAmber,
                        shape = RoundedCornerShape(3.dp)
                    ) {
                        Text(
                            if (dto.downloaded) "Added" else "!Added",
                            color = if (dto.downloaded) Palette.green else Palette.amber,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }
                }
                // Subtitle
                val startCode = dto.routeConfig?.optString("start_code")?.takeIf { it.isNotBlank() }
                // startCode is null when routeConfig is null or when the start_code value is
                // blank, so the USSD prefix is skipped entirely rather than printing an empty
                // code.
                val smartOfferSubtitle = buildString {
                    // The prefix ends in a bullet with two spaces on each side, wider than the
                    // single-spaced bullet between product and validity.
                    if (startCode != null) append("USSD: $startCode  •  ")
                    append("${dto.product} • Validity: ${dto.validity}")
                }
                // The subtitle is limited to one ellipsized line, so a long USSD prefix can hide
                // the validity at the end.
                Text(smartOfferSubtitle, color = Palette.sub, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Selling price prominent
                Text(
                    "Selling Price: KSh ${dto.sellingPrice}",
                    color = Green,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                    maxLines = 1
                )
                // Actions
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Zero vertical padding leaves the whole 28dp button height for the label
                    // text.
                    val actionPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                    // This padding and shape are shared by all three buttons so they look alike.
                    val actionShape = RoundedCornerShape(4.dp)
                    // Download at another price — always green; shares the row only when downloaded
                    val downloadBtnMod = Modifier.height(28.dp).let { if (dto.downloaded) it.weight(1f) else it }
                    // A new AddAtAnotherPriceAction is built on every click and invoked
                    // immediately. It receives only the offer and the three price-dialog states,
                    // not the network or list state.
                    Button(
                        onClick = {
                            AddAtAnotherPriceAction(dto, addAtAnotherPrice, editingOfferForPrice, priceDialogInput)()
                        },
                        contentPadding = actionPadding,
                        shape = actionShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Green),
                        modifier = downloadBtnMod
                    ) {
                        // The full-width Box centres the label inside the button; with maxLines 3
                        // the long label wraps before it ellipsizes.
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Text("Download another smart offer at another price", fontSize = 10.sp, maxLines = 3,
                                overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                        }
                    }
                    // Edit price — only when downloaded; hidden otherwise
                    if (dto.downloaded) {
                        // When downloaded, the download button is also weighted 1f, so the three
                        // buttons split the row into equal thirds.
                        val modifyBtnMod = Modifier.height(28.dp).weight(1f)
                        // EditPriceAction receives exactly the same four arguments as the download
                        // action, so both buttons feed the same dialog states.
                        OutlinedButton(
                            onClick = { EditPriceAction(dto, addAtAnotherPrice, editingOfferForPrice, priceDialogInput)() },
                            contentPadding = actionPadding,
                            shape = actionShape,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Green),
                            modifier = modifyBtnMod
                        ) {
                            // Uses the same centred, wrap-to-three-lines label layout as the
                            // download button.
                            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Text("Modify bundle price", fontSize = 10.sp, maxLines = 3,
                                    overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                            }
                        }
                        // Run bundle again — only when downloaded
                        val runAgainBtnMod = Modifier.height(28.dp).weight(1f)
                        // This resubmits the same offer through SmartOffersSyncAction, which receives
                        // the shared status, error, online, loading and list state to update.
                        OutlinedButton(
                            onClick = { SmartOffersSyncAction(scope, smartOffersClient, dto, statusMessage, errorMessage, context, online, loading, offersList)() },
                            contentPadding = actionPadding,
                            shape = actionShape,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Green),
                            modifier = runAgainBtnMod
                        ) {
                            // The same label layout again keeps all three labels aligned and
                            // equally wrapped within their equal-width buttons.
                            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Text("Run bundle again", fontSize = 10.sp, maxLines = 3,
                                    overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                            }
                        }
                    }
                }
            }
}

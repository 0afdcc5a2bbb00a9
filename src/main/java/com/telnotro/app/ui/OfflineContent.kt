/*
 * Builds the offline card: a red heading, a short explanation and a button that tries to load the
 * smart offers again. The class holds the context, coroutine scope, client and the shared state
 * holders, and invoke lays out the card in a centred column. A click passes every holder on to
 * loadSmartOffers. invoke itself neither reads nor writes any of the state holders.
 */
package com.telnotro.app.ui

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telnotro.app.network.SmartOfferDto
import com.telnotro.app.network.SmartOffersClient

import kotlinx.coroutines.CoroutineScope

// Card content shown while offline, with a button that loads the offers again.
internal class OfflineContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val client: SmartOffersClient,
    private val online: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val offersList: MutableState<List<SmartOfferDto>>,
    private val statusMessage: MutableState<String>,
) {
    /**
     * cardScope is not used, and the content is wrapped in its own Column instead.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        // The 16 dp padding and horizontal centring apply to the heading, the explanation and the
        // button alike.
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "No Internet Connection",
                style = MaterialTheme.typography.titleMedium,
                color = Color.Red,
            )
            // The spacers leave 4 dp between the heading and the explanation, and 8 dp before the
            // button.
            Spacer(Modifier.height(4.dp))
            // Centre alignment keeps the wrapped lines of this longer sentence under the centred
            // heading.
            Text(
                "Please connect to the internet to view and download Smart Offers.",
                style = MaterialTheme.typography.bodyMedium,
                color = Palette.sub,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // The click handler is kept across recompositions while context, scope and client stay the same.
            val onClick: () -> Unit = remember(context, scope, client) {
                {
                    // The state holders are passed on unchanged, so whatever loadSmartOffers writes to
                    // them updates the screen that shares them.
                    loadSmartOffers(
                        context = context,
                        scope = scope,
                        online = online,
                        loading = loading,
                        errorMessage = errorMessage,
                        client = client,
                        offersList = offersList,
                        statusMessage = statusMessage,
                    )
                }
            }
            // Only context, scope and client are remember keys, so if this object is recreated
            // with new state holders but the same three keys, the button keeps the lambda built
            // earlier, which refers to the first object's holders. The container colour is red to
            // match the heading.
            Button(
                onClick = onClick,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Red,
                ),
                content = { Text("Load Offers") },
            )
        }
    }
}

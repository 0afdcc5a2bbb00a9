/*
 * Redeems a promo code through the wallet client, shows the outcome on the main thread, and
 * reloads the wallet only when redemption succeeds.
 */
package com.telnotro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.TokenWalletClient
import com.telnotro.app.network.TokenWalletSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun redeemPromo(
    walletClient: TokenWalletClient,
    entered: String,
    context: Context,
    scope: CoroutineScope,
    localStore: LocalStore,
    walletSnapshot: MutableState<TokenWalletSnapshot?>,
    loadingWallet: MutableState<Boolean>,
) {
    // Errors become a failed Result instead of propagating, so the outcome is still shown.
    val result = runCatching { walletClient.redeemPromo(entered) }
    withContext(Dispatchers.Main) {
        showPromoResult(context, result)
    }
    // A failed redemption skips the reload, leaving the snapshot and loading flag unchanged.
    if (result.isSuccess) {
        loadWallet(scope, localStore, walletClient, walletSnapshot, loadingWallet)
    }
}

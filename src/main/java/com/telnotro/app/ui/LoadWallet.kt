package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.TokenWalletClient
import com.telnotro.app.network.TokenWalletSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the token wallet ([TokenWalletClient.fetch], which falls back to the values cached on this
 * phone) and shows it through [applyWalletResult].
 */
fun loadWallet(
    scope: CoroutineScope,
    localStore: LocalStore,
    walletClient: TokenWalletClient,
    walletSnapshot: MutableState<TokenWalletSnapshot?>,
    loadingWallet: MutableState<Boolean>,
) {
    loadingWallet.value = true
    scope.launch(Dispatchers.Main) {
        val res = withContext(Dispatchers.IO) { walletClient.fetch() }
        applyWalletResult(res, walletSnapshot, loadingWallet)
    }
}

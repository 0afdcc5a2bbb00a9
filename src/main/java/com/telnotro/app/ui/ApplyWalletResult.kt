/*
 * Stores the fetched wallet snapshot in Compose state, then clears the loading flag.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.MutableState
import com.telnotro.app.network.TokenWalletSnapshot

fun applyWalletResult(
    res: TokenWalletSnapshot,
    walletSnapshot: MutableState<TokenWalletSnapshot?>,
    loadingWallet: MutableState<Boolean>,
) {
    walletSnapshot.value = res
    loadingWallet.value = false
}

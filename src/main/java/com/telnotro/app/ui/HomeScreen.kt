/*
 * Builds the Home screen from a DashboardViewModel whose repository combines the live feed, the
 * dashboard summary, the cached offers and the app context, all with the signed-in token. The view
 * model is refreshed from local data whenever the lifecycle resumes. It is then handed to
 * HomeDashboardScreen together with the owner's name from settings.
 */
package com.telnotro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telnotro.app.BuildConfig
import com.telnotro.app.dashboard.DashboardRepository
import com.telnotro.app.dashboard.DashboardViewModel
import com.telnotro.app.dashboard.HomeDashboardScreen
import com.telnotro.app.data.AuthStore
import com.telnotro.app.data.LocalStore
import com.telnotro.app.network.DashboardClient
import com.telnotro.app.network.LiveTransactionClient

/**
 * Home: the dashboard ([HomeDashboardScreen]) for the owner, its [DashboardViewModel] reading the
 * live feed, the backend summary, the cached offers and the local ledger with the signed-in token.
 */
@Composable
fun HomeScreen(onOpenTransactionCenter: () -> Unit) {
    // The application context is used so the store and the clients do not hold on to the activity.
    val app = LocalContext.current.applicationContext
    val store = remember { LocalStore(app) }
    // The token is read inside the lambda, when the view model is constructed, and it is empty
    // when no one is signed in.
    val viewModel = activityViewModel {
        val token = AuthStore(app).load()?.token.orEmpty()
        DashboardViewModel(
            DashboardRepository(
                LiveTransactionClient(BuildConfig.TELNOTRO_BASE_URL, token, app),
                DashboardClient(BuildConfig.TELNOTRO_BASE_URL, token, app),
                { store.cachedOffers() },
                app,
            )
        )
    }
    val owner = LocalLifecycleOwner.current
    // Sales recorded while the app was away count in the figures as soon as Home is back.
    DisposableEffect(owner) {
        // refreshLocal runs on every ON_RESUME, including the first resume after the screen
        // appears.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshLocal() }
        owner.lifecycle.addObserver(observer)
        // The effect restarts if the lifecycle owner changes. The ObserverDisposable returned here
        // is what Compose disposes when that happens or when Home leaves composition.
        ObserverDisposable(owner, observer)
    }
    // The owner's name is read from settings on every recomposition.
    HomeDashboardScreen(store.loadSettings().ownerName, viewModel, onOpenTransactionCenter)
}

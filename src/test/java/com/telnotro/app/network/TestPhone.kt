package com.telnotro.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStandIn

/**
 * Setup shared by the backend tests: the stand-in started and cleared, and a phone with an
 * internet connection (FreshProcess gives each test a fresh local database).
 */
internal object TestPhone {
    fun prepare(ctx: Context) {
        BackendStandIn.start()
        BackendStandIn.reset()
        // The !! fails setup if no ConnectivityManager is available.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are set for activeNetwork, which is the network a connectivity check
        // through activeNetwork will read.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}

/*
 * Gives composables a helper that scopes a view model to the hosting activity rather than to one
 * screen.
 */
package com.telnotro.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/**
 * The activity's [VM], built by [create] the first time a screen asks for it; it lives as long as
 * the activity, so leaving and reopening a screen keeps what it had loaded.
 */
@Composable
inline fun <reified VM : ViewModel> activityViewModel(crossinline create: () -> VM): VM {
    // Throws ClassCastException when the composition's context is not a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    return remember(activity) {
        // create runs only when the activity holds no VM of this class yet; later calls return the
        // stored one.
        ViewModelProvider(activity, viewModelFactory { initializer { create() } })[VM::class.java]
    }
}

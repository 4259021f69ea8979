/*
 * Shows a full-screen waiting message until the device has connectivity, then finishes this wizard
 * step. Connectivity counts as present if the observer's flow has emitted Available, or if
 * hasCapabilities() returned true on first composition. The flow starts from Unknown until its
 * first emission. Once either condition holds, a LaunchedEffect calls markCompleted and then
 * onNetworkConnected.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.renlelin.livestb.launcher.util.ConnectivityObserver
import com.renlelin.livestb.launcher.util.LiveLog

/**
 * Displays a simple waiting message while the launcher waits for a network connection.
 */
@Composable
fun WaitingForNetwork(viewModel: WizardViewModel, onNetworkConnected: () -> Unit = {}) {
    val context = LocalContext.current
    val connectivityObserver = remember { ConnectivityObserver(context, "WaitingForNetwork") }
    // This is sampled once on first composition and never refreshed, so it only covers a network
    // that is already up on entry; later changes come through status.
    val hasConnectivity = remember { mutableStateOf(connectivityObserver.hasCapabilities()) }
    val status by connectivityObserver.observe().collectAsState(
        initial = ConnectivityObserver.Status.Unknown
    )
    // The derived state reads the state behind status, so it recomputes on each emission even
    // though remember has no key.
    val isConnected = remember {
        derivedStateOf { ConnectivityObserver.Status.Available == status || hasConnectivity.value }
    }

    LiveLog.debug("WaitingForNetwork", "Waiting for internet connection ${isConnected.value}")

    // Keyed on the connected value, so this runs again when status later becomes Available.
    LaunchedEffect(isConnected.value) {
        if (isConnected.value) {
            // markCompleted runs before the callback, so completion is recorded before whatever
            // the caller does next.
            viewModel.markCompleted()
            onNetworkConnected()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Text("Waiting for internet connection ..", style = MaterialTheme.typography.displaySmall)
    }
}

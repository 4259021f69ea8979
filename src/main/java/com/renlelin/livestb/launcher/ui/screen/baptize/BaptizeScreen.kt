/*
 * Drives device provisioning. It watches the view model's connectivity flow, reruns the check each
 * time internet availability flips, and starts baptize only when online and not yet baptized.
 * Until baptized, it shows a black full-screen box holding either the waiting-for-connection
 * screen or the provisioning label. Once isBaptized is true, it calls onCompleted. Leaving
 * composition disconnects the view model.
 */
package com.renlelin.livestb.launcher.ui.screen.baptize

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.ui.common.WaitingConnectionScreen
import com.renlelin.livestb.launcher.util.ConnectivityObserver
import com.renlelin.livestb.launcher.util.LiveLog
import kotlinx.coroutines.launch

@Composable
fun BaptizeScreen(
    viewModel: BaptizeViewModel,
    onCompleted: () -> Unit = {},
) {
    val context = LocalContext.current
    val tag = "BaptizeScreen"

    // The flow starts as Unknown until it emits, so the first frame renders as offline.
    val connectionFlow =
        viewModel.connectionFlow.collectAsState(initial = ConnectivityObserver.Status.Unknown)

    // The remember and derivedStateOf pair exposes only the true/false availability, so emissions
    // such as Unknown to Lost, both false, do not restart the effect below.
    val hasInternet = remember {
        derivedStateOf {
            ConnectivityObserver.Status.Available == connectionFlow.value
        }
    }

    // Keyed on the boolean, so the effect is cancelled and restarted on every connectivity flip.
    // The check runs on both transitions, while baptize runs only on the online one.
    LaunchedEffect(hasInternet.value) {
        LiveLog.debug(tag, "Checking baptizing value ...")
        viewModel.check(context)
        if (hasInternet.value) {
            launch {
                // This reads the state after check, so a device already baptized never calls
                // baptize.
                if (!viewModel.baptizeState.isBaptized) {
                    LiveLog.debug(tag, "We should start baptizing ...")
                    viewModel.baptize(context)
                }
            }
        }
    }

    // The Unit key registers this once, so disconnect runs only when the screen leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.disconnect()
        }
    }

    LiveLog.debug("BaptizeScreen", "Checking if this is already baptized ... ${viewModel.baptizeState.isBaptized}")
    // onCompleted runs once when isBaptized turns true, not on every recomposition.
    if (viewModel.baptizeState.isBaptized) {
        LaunchedEffect(Unit) { onCompleted() }
    } else {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black, RectangleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (!hasInternet.value) {
                WaitingConnectionScreen()
            } else {
                // Show a message while baptizing
                if (!viewModel.baptizeState.isBaptized) {
                    Text(
                        text = stringResource(R.string.label_provisioning),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
        }
    }
}

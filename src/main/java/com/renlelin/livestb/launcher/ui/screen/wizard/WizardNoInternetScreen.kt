/*
 * Shows a black full-screen prompt while the device reports no Internet connection and leaves the
 * wizard stage in one of two ways. Connectivity is read from connectivityState() on every
 * composition; once it equals Available, the onConnected callback fires. Otherwise the box takes
 * focus once on entry, so it can receive remote key events and switch the view model to the Wi-Fi
 * SSID stage when the centre key is released.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.util.ConnectionState
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.connectivityState

import kotlinx.coroutines.launch

/**
 * Wizard stage shown while there is no Internet connection; OK moves on to the Wi-Fi SSID stage.
 */
@Composable
fun WizardNoInternetScreen(viewModel: WizardViewModel, onConnected: () -> Unit = {}) {
    val mainRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    val connectivity = connectivityState()
    // Compares by identity with Available, so every other connection state counts as not
    // connected.
    val isConnected = connectivity.value === ConnectionState.Available

    LiveLog.debug("WizardNoInternetScreen", "isConnected -> ${connectivity.value}")
    // This check runs during composition, so onConnected is called again on each recomposition for
    // as long as the state stays Available.
    if (isConnected) {
        LiveLog.debug("WizardNoInternetScreen", "We are connected, go to next screen ...")
        onConnected()
    }

    // The Unit key makes the effect run once per entry into composition, after the focusRequester
    // modifier below is attached; without focus, onKeyEvent never fires.
    LaunchedEffect(Unit) {
        mainRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black, RectangleShape)
            .focusRequester(mainRequester)
            .focusable()
            .onKeyEvent {
                println(it)
                when {
                    // Acting only on KeyUp gives one stage change per press; KeyDown and all other
                    // keys return false and stay unconsumed.
                    it.key == Key.DirectionCenter && it.type == KeyEventType.KeyUp -> {
                        // The scope belongs to this composition, so the launched work is cancelled
                        // if the screen leaves composition.
                        coroutineScope.launch {
                            LiveLog.debug("WizardNoInternetScreen", "Going to Wifi SSID")
                            viewModel.setStage(WizardStage.WIFI_SSID)
                        }
                        true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {

            Text(
                text = "No Internet connection",
                color = Color.White,
                style = MaterialTheme.typography.titleSmall
            )

            Spacer(Modifier.height(16.dp))

            Text(
                text = "Press OK to set up a connection",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Light),
                textAlign = TextAlign.Center,
            )
        }
    }
}

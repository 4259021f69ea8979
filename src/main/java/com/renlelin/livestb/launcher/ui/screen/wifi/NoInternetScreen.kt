/*
 * Shows a full-screen black prompt while the device has no network and reports progress to the
 * caller through two callbacks. connectivityState() is read as Compose state, so each change in
 * connection recomposes the screen. Once the state is Available, nothing is drawn and onConnected
 * fires. Otherwise the prompt is drawn and focus is moved onto it, so a D-pad center press can
 * trigger onCompleted.
 */
package com.renlelin.livestb.launcher.ui.screen.wifi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.util.ConnectionState
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.connectivityState
import kotlinx.coroutines.launch

@Composable
fun NoInternetScreen(
    checkConnection: Boolean = true,
    onCompleted: () -> Unit = {},
    onConnected: () -> Unit = {}
) {
    val tag = "NoInternetScreen"
    val mainRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()

    val connectionState by connectivityState()
    // The === check compares references, so this is true only when the delegate yields that exact
    // Available instance.
    val isConnected = connectionState === ConnectionState.Available

    // Runs on every recomposition, so each connectivity change adds one log line.
    LiveLog.debug(tag, "isConnected -> " + connectionState)

    // onConnected runs once each time the state turns Available, not on every recomposition.
    if (isConnected) {
        LiveLog.debug(tag, "We are connected, go to next screen ...")
        LaunchedEffect(Unit) { onConnected() }
    }

    // Swallow back presses on this screen
    BackHandler {
    }

    // While connected this whole branch is skipped, so the screen draws nothing while onConnected
    // runs.
    if (!isConnected) {
        // The effect runs each time this branch enters composition, that is, each time the
        // connection is lost. LaunchedEffect starts after the composition is applied, so the
        // requester is already attached to the Box below.
        LaunchedEffect(true) {
            LiveLog.debug(tag, "Requesting focus ...")
            mainRequester.requestFocus()
        }

        // focusRequester comes before focusable so the requester points at this focusable node.
        // onKeyEvent only receives keys while this node holds focus.
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.Black, RectangleShape)
            .focusRequester(mainRequester)
            .focusable()
            .onKeyEvent {
                when {
                    // Only KeyDown is acted on, so the KeyUp of the same press falls to the else
                    // branch.
                    it.key == Key.DirectionCenter && it.type == KeyEventType.KeyDown -> {
                        // onCompleted is posted to the composition's coroutine scope rather than
                        // called inside the key handler. That coroutine is cancelled if the screen
                        // leaves composition before it runs.
                        coroutineScope.launch {
                            LiveLog.debug("WizardNoInternetScreen", "Going to Wifi SSID")
                            onCompleted()
                        }
                        // Returning true consumes the center press so parents never see it. The
                        // false below lets every other key pass on.
                        true
                    }

                    else -> false
                }
            }, contentAlignment = Alignment.Center) {

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.no_internet_connection),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall
                )

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = stringResource(R.string.msg_ok_to_setup),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }
    }
}

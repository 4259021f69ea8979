/*
 * Shows a wizard step where the user types the password for the Wi-Fi network held in
 * viewModel.wizardData.ssid and then watches the join attempt. On entry the screen focuses the
 * password field and clears the view model's connection state. Pressing Done hides the keyboard,
 * clears that state again, waits one second and hands the password to connectWifiWithPassword. The
 * status line and progress bar are read from viewModel.wifiConnectionState on every recomposition.
 * A separate system connectivity state triggers onConnected, and a completed connection triggers
 * onCompleted.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.util.ConnectionState
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.connectivityState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The two callbacks default to no-ops, so a caller may supply either, both or neither; navigation
 * away from this screen happens only through them or through viewModel.back().
 */
@Composable
fun EnterWifiPasswordScreen(viewModel: WizardViewModel, onCompleted: () -> Unit = {}, onConnected: () -> Unit = {
}) {
    val context = LocalContext.current
    val screenRequester = remember { FocusRequester() }
    val passwordFieldRequester = remember { FocusRequester() }
    // The password stays in a MutableState holder, and the holder itself, not its current text, is
    // what gets passed to connectWifiWithPassword.
    val password = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val infiniteTransition = rememberInfiniteTransition()
    // This becomes true one second after the screen first enters composition, once the startup
    // effect below has finished its delay.
    var isReady by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Pulsing alpha for the status text while connecting
    val alpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1000))
    )

    // Delegating with by makes the screen recompose whenever the reported connectivity changes.
    // Only ConnectionState.Available counts as connected.
    val connState by connectivityState()
    val isConnected = connState == ConnectionState.Available

    // This runs on every recomposition, so it logs far more often than the connection state
    // actually changes.
    LiveLog.debug("EnterWifiPasswordScreen", "isConnected -> $connState")

    // onConnected runs once each time the state turns Available, not on every recomposition.
    if(isConnected) {
        LiveLog.debug("EnterWifiPasswordScreen", "We are connected, go to next screen ...")
        LaunchedEffect(Unit) { onConnected() }
    }

    // While a connection attempt is running, back presses are consumed and do nothing. Otherwise
    // the connection state is cleared before stepping back, so no leftover status goes with the
    // navigation.
    BackHandler {
        if (viewModel.wifiConnectionState.isConnecting) {
            return@BackHandler
        }

        viewModel.resetWifiConnectionState()
        viewModel.back()
    }

    // Keyed on Unit, this runs once per entry into composition. The field gets focus before the
    // state reset, and the one-second delay then gates isReady.
    LaunchedEffect(Unit) {
        passwordFieldRequester.requestFocus()
        viewModel.resetWifiConnectionState()
        delay(1000L)
        isReady = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent {
                if (!isReady) {
                    return@onKeyEvent false
                }
                if (viewModel.wifiConnectionState.isCompleted
                    && !viewModel.wifiConnectionState.hasNoInternet
                    && !viewModel.wifiConnectionState.hasNoDhcp
                ) {
                    return@onKeyEvent false
                }
                return@onKeyEvent false
            }
            .focusRequester(screenRequester)
            .focusable(true)
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // imePadding keeps the content above the on-screen keyboard, and verticalScroll lets it
        // still be reached when the keyboard leaves too little room. animateContentSize smooths
        // the change in height as the status text appears or changes.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .animateContentSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp)
                .background(Color.Black),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null SSID yields an empty one in the title.
            Text(
                stringResource(
                    R.string.label_enter_wifi_password,
                    viewModel.wizardData.ssid ?: ""
                ), color = Color.White, style = MaterialTheme.typography.headlineSmall
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The field is single-line, with autocorrect off and a Done action. Done starts the
            // connection, while the Previous action only clears focus and connects nothing.
            TextField(
                modifier = Modifier
                    .background(Color.Black)
                    .focusRequester(passwordFieldRequester)
                    .width(280.dp)
                    .semantics { contentDescription = "Enter password" },
                value = password.value,
                onValueChange = { password.value = it },
                textStyle = MaterialTheme.typography.bodyLarge,
                isError = false,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                        coroutineScope.launch {
                            // The connection state is cleared first and the network is joined after a
                            // one-second pause, once the keyboard has been hidden.
                            viewModel.resetWifiConnectionState()
                            delay(1000L)
                            // This runs inside the composition's coroutine scope, so leaving the
                            // screen cancels it if the one-second delay has not yet finished.
                            connectWifiWithPassword(viewModel, context, password, focusManager)
                        }
                    },
                    onPrevious = {
                        focusManager.clearFocus()
                    }
                ),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color.White,
                    focusedIndicatorColor = Color.White
                ),
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The branches are checked in order, so a flag earlier in the list hides any later
            // ones. For example, with isCompleted and hasNoInternet both true, the no-internet
            // message is shown rather than the success message. With no flag set, the text is
            // empty.
            val status = when {
                viewModel.wifiConnectionState.isError -> stringResource(R.string.label_wifi_connection_error)
                viewModel.wifiConnectionState.isConnecting -> stringResource(R.string.label_connecting_wifi)
                viewModel.wifiConnectionState.hasNoDhcp -> stringResource(R.string.label_wifi_no_dhcp, viewModel.wizardData.ssid ?: "")
                viewModel.wifiConnectionState.hasNoInternet -> stringResource(R.string.label_wifi_no_internet, viewModel.wizardData.ssid ?: "")
                viewModel.wifiConnectionState.isCompleted -> stringResource(R.string.label_connecting_wifi_successful)
                else -> ""
            }

            // Only while connecting does the text take the pulsing alpha, which fades from 1 to 0
            // over 1000 ms and repeats. In every other state it stays fully opaque white.
            Text(
                status,
                color = if (viewModel.wifiConnectionState.isConnecting) Color.White.copy(alpha = alpha) else Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
            )
        }

        // Like onConnected, this runs once each time isCompleted turns true.
        if (viewModel.wifiConnectionState.isCompleted) {
            LaunchedEffect(Unit) { onCompleted() }
        }

        // The bar appears only while connecting and only once progress is strictly greater than
        // 0.2. At exactly 0.2 it stays hidden, and at 0.5 it is shown.
        if (viewModel.wifiConnectionState.isConnecting && viewModel.wifiConnectionState
                .progress > 0.2f
        ) {
            val config = LocalConfiguration.current
            // Integer division runs before the multiplication. For example, a screenHeightDp of
            // 720 gives 240 * 2 = 480 dp, and 1000 gives 333 * 2 = 666 dp, not 666.67.
            Spacer(modifier = Modifier.height((config.screenHeightDp / 3 * 2).dp))
            // NetworkUtil.connectWifi reports progress from 0.2 to 1.0, the indicator's own range.
            LinearProgressIndicator(
                progress = {
                    viewModel.wifiConnectionState.progress
                },
                modifier = Modifier.height(2.dp),
                color = Color.White,
            )
        }
    }
}

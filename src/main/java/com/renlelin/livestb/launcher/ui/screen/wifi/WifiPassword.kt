/*
 * Shows a full-screen black prompt for the password of one Wi-Fi network and starts the connection
 * from the keyboard's Done action. The typed password and a WifiConnectionState value live in
 * Compose state. NetworkUtil.connectWifi runs on the IO dispatcher, and its success, progress and
 * failure callbacks replace that state by copy, which recomposes the status line and the progress
 * bar. Focus goes to the password field on first composition, and the status text is chosen from
 * the state flags in a fixed priority order. Back presses and a finished connection go to the
 * caller through onBack and onCompleted.
 */
package com.renlelin.livestb.launcher.ui.screen.wifi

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
import androidx.compose.ui.input.key.onPreviewKeyEvent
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
import com.renlelin.livestb.launcher.ui.screen.wizard.WifiConnectionState
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.NetworkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ssid is shown in the heading and the status messages and is also passed to connectWifi. onBack
 * and onCompleted default to no-ops, so a caller that omits them gets no navigation from this
 * screen.
 */
@Composable
fun WifiPassword(ssid: String, onBack: () -> Unit = {}, onCompleted: () -> Unit = {}) {
    val connectingProgressRequester = remember { FocusRequester() }
    // Every update replaces the whole value with a copy, so each change is a new value that
    // triggers recomposition. Because it is remembered and not saved, it starts fresh whenever
    // WifiPassword re-enters composition.
    var wifiConnectionState by remember { mutableStateOf(WifiConnectionState()) }
    val passwordFieldRequester = remember { FocusRequester() }
    // Held as plain text in memory and read each time Done is pressed, when connectWifi is called.
    var password by remember { mutableStateOf("") }
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Tied to this composable, so leaving composition cancels any connect job launched from it.
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val infiniteTransition = rememberInfiniteTransition()
    // Animates from 0 to 1 over 1000 ms and then restarts, which gives the pulsing alpha the
    // status text uses while connecting.
    val connectingAlpha by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1000)),
    )
    // Log tag passed to every LiveLog call in this screen.
    val tag = "WifiPassword"

    // The handler is enabled by default, so the system back press is always consumed here and only
    // onBack decides what happens. With the default onBack, back does nothing.
    BackHandler {
        onBack()
    }

    // The constant key makes this run once per entry into composition, so the field has focus and
    // takes text without an extra key press.
    LaunchedEffect(true) {
        passwordFieldRequester.requestFocus()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent {
                // Key events are never consumed by the screen itself
                if (wifiConnectionState.isCompleted && !wifiConnectionState.hasNoInternet && !wifiConnectionState.hasNoDhcp) {
                    return@onPreviewKeyEvent false
                }
                false
            }
            .focusRequester(connectingProgressRequester)
            .focusable()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // imePadding comes before verticalScroll, so the centred content is padded clear of the
        // on-screen keyboard and can still scroll if it no longer fits.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .animateContentSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp)
                .background(Color.Black),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The SSID fills the placeholder in the string resource.
            Text(
                text = stringResource(R.string.label_enter_wifi_password, ssid),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(modifier = Modifier.height(16.dp))
            TextField(
                value = password,
                onValueChange = {
                    password = it
                },
                modifier = Modifier
                    .background(Color.Black)
                    .focusRequester(passwordFieldRequester)
                    .width(280.dp)
                    .semantics {
                        contentDescription = "Enter password"
                    },
                textStyle = MaterialTheme.typography.bodyLarge,
                isError = false,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                        coroutineScope.launch {
                            // Clears the previous attempt's outcome flags before connecting, so a
                            // retry after an error shows the connecting text and not the old
                            // error.
                            wifiConnectionState = wifiConnectionState.copy(
                                isConnecting = true,
                                hasNoDhcp = false,
                                hasNoInternet = false,
                                isError = false,
                                isCompleted = false,
                            )
                            // The coroutine resumes past this block only after connectWifi
                            // returns.
                            withContext(Dispatchers.IO) {
                                // Each callback writes a new copy of the state. onSuccess asks
                                // NetworkUtil whether the Wi-Fi uses DHCP, stores the opposite as
                                // hasNoDhcp, marks the state completed and calls onCompleted.
                                // onProgress keeps isConnecting true and stores the reported
                                // progress. onFailed sets isError and leaves the other flags as
                                // the reset above left them.
                                NetworkUtil.connectWifi(
                                    context,
                                    ssid,
                                    password,
                                    onSuccess = {
                                        LiveLog.debug(tag, "Connected to wifi $ssid")
                                        val isDhcp = NetworkUtil.isWifiUsingDHCP(context)
                                        wifiConnectionState = wifiConnectionState.copy(
                                            isConnecting = false,
                                            hasNoDhcp = !isDhcp,
                                            isError = false,
                                            isCompleted = true,
                                        )
                                        onCompleted()
                                    },
                                    onProgress = { progress ->
                                        LiveLog.debug(tag, "Progress with connect to wifi $ssid")
                                        wifiConnectionState = wifiConnectionState.copy(
                                            isConnecting = true,
                                            isCompleted = false,
                                            progress = progress
                                        )
                                    },
                                    onFailed = {
                                        LiveLog.debug(tag, "Error with connect to wifi $ssid")
                                        wifiConnectionState = wifiConnectionState.copy(
                                            isConnecting = false,
                                            isError = true,
                                            isCompleted = false,
                                        )
                                    },
                                )
                            }
                            // Runs back on the composition's scope after the IO block finishes,
                            // and removes focus from the password field.
                            focusManager.clearFocus()
                        }
                    },
                    onPrevious = {
                        focusManager.clearFocus()
                    },
                ),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    cursorColor = Color.White,
                ),
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Flags are checked in order: error, connecting, no DHCP, no internet, completed, else
            // an empty string. For example, after onSuccess with isWifiUsingDHCP returning false,
            // the state has isCompleted true and hasNoDhcp true, so the no-DHCP message is shown
            // instead of the success message.
            val statusText = if (wifiConnectionState.isError) {
                stringResource(R.string.label_wifi_connection_error)
            } else if (wifiConnectionState.isConnecting) {
                stringResource(R.string.label_connecting_wifi)
            } else if (wifiConnectionState.hasNoDhcp) {
                stringResource(R.string.label_wifi_no_dhcp, ssid)
            } else if (wifiConnectionState.hasNoInternet) {
                stringResource(R.string.label_wifi_no_internet, ssid)
            } else if (wifiConnectionState.isCompleted) {
                stringResource(R.string.label_connecting_wifi_successful)
            } else {
                ""
            }
            // While connecting, the text alpha follows connectingAlpha and so fades in once a
            // second; at all other times the text is fully opaque.
            Text(
                text = statusText,
                color = if (wifiConnectionState.isConnecting) Color.White.copy(alpha = connectingAlpha) else Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
            )
        }

        // Runs once each time the state turns completed, in addition to the call inside onSuccess.
        if (wifiConnectionState.isCompleted) LaunchedEffect(Unit) { onCompleted() }
        // The bar shows only while connecting and only once progress passes 0.2;
        // NetworkUtil.connectWifi reports progress from 0.2 to 1.0, the bar's own range.
        if (wifiConnectionState.isConnecting && wifiConnectionState.progress > 0.2f) {
            // screenHeightDp is an Int, so the division happens before the multiplication. For
            // example, 721 / 3 gives 240, and 240 × 2 gives 480dp.
            Spacer(modifier = Modifier.height((LocalConfiguration.current.screenHeightDp / 3 * 2).dp))
            // The lambda reads progress from the current state when the bar is drawn.
            LinearProgressIndicator(
                progress = { wifiConnectionState.progress },
                modifier = Modifier.height(2.dp),
                color = Color.White,
            )
        }
    }
}

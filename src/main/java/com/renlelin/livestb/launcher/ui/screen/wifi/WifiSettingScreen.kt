/*
 * Runs a small navigation flow for getting the device onto Wi-Fi: an optional no-internet check,
 * then network selection, then password entry when the chosen network is not already connected.
 * The chosen SSID is held at this level so the password step can read it. Every finishing path,
 * including discard, calls onCompleted.
 */
package com.renlelin.livestb.launcher.ui.screen.wifi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.renlelin.livestb.launcher.ui.Screens
import com.renlelin.livestb.launcher.util.LiveLog

@Composable
fun WifiSettingScreen(
    checkConnection: Boolean = true,
    backToEndActivity: Boolean = false,
    onCompleted: () -> Unit = {}
) {
    val navController = rememberNavController()
    // Kept outside the NavHost so it persists across destinations, and stays empty until
    // WifiSelection reports a network.
    var selectedSsid by remember { mutableStateOf("") }
    val tag = "WifiSettingScreen"
    // When checkConnection is false, the no-internet step is skipped and the flow starts at
    // network selection.
    NavHost(
        navController = navController,
        startDestination = if (checkConnection) Screens.NoInternetScreen() else Screens.SelectWifiScreen(),
        modifier = Modifier,
    ) {
        composable(Screens.NoInternetScreen()) {
            NoInternetScreen(
                onCompleted = {
                    navController.navigate(Screens.SelectWifiScreen())
                },
                onConnected = {
                    onCompleted()
                }
            )
        }
        composable(route = Screens.SelectWifiScreen()) {
            WifiSelection(
                backToEndActivity = backToEndActivity,
                onCompleted = { ssid, isConnected ->
                    selectedSsid = ssid
                    if (isConnected) {
                        onCompleted()
                    } else {
                        // The SSID was stored just above, so the password screen receives it after
                        // this navigation.
                        navController.navigate(Screens.EnterWifiPasswordScreen())
                    }
                },
                onDiscard = {
                    onCompleted()
                }
            )
        }
        composable(route = Screens.EnterWifiPasswordScreen()) {
            // onBack navigates to selection without popping, which pushes a new selection entry
            // onto the back stack.
            WifiPassword(
                ssid = selectedSsid,
                onBack = {
                    navController.navigate(Screens.SelectWifiScreen())
                },
                onCompleted = {
                    LiveLog.debug(tag, "We are ready, go back to MainActivity")
                    onCompleted()
                }
            )
        }
    }
}

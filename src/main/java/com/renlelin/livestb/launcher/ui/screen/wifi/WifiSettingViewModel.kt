/*
 * Runs a Wi-Fi connection attempt and exposes how it is going as state that Compose can observe.
 * connectWifi first puts the state into connecting with every outcome flag cleared. It then passes
 * the credentials to NetworkUtil.connectWifi on the IO dispatcher, together with three callbacks.
 * These move wifiConnectionState to completed with a DHCP check, to the latest progress value, or
 * to an error.
 */
package com.renlelin.livestb.launcher.ui.screen.wifi

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.renlelin.livestb.launcher.ui.screen.wizard.WifiConnectionState
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.NetworkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WifiSettingViewModel : ViewModel() {
    private val tag = "WifiSettingViewModel"

    var ssid by mutableStateOf("")
        private set

    var wifiConnectionState by mutableStateOf(WifiConnectionState())
        private set


    suspend fun connectWifi(context: Context, ssid: String, password: String){
        // Clearing the flags before withContext lets the UI switch to connecting right away;
        // progress is not part of this reset.
        wifiConnectionState = wifiConnectionState.copy(
            isConnecting = true,
            hasNoDhcp = false,
            hasNoInternet = false,
            isError = false,
            isCompleted = false
        )

        withContext(Dispatchers.IO) {
            NetworkUtil.connectWifi(context,ssid, password, {
                LiveLog.debug(tag, "Connected to wifi $ssid")
                // The DHCP check runs only in the completion callback, and hasNoDhcp is its
                // negation, so a connection without DHCP still ends completed, with hasNoDhcp
                // true.
                val isDHCP = NetworkUtil.isWifiUsingDHCP(context)
                wifiConnectionState = wifiConnectionState.copy(
                    isConnecting = false,
                    hasNoDhcp = !isDHCP,
                    isError = false,
                    isCompleted = true
                )
            }, { progress ->
                LiveLog.debug(tag, "Progress with connect to wifi $ssid")
                // Each progress callback keeps isConnecting true and replaces progress with the
                // latest value.
                wifiConnectionState = wifiConnectionState.copy(
                    isConnecting = true,
                    isCompleted = false,
                    progress = progress
                )
            }, {
                LiveLog.debug(tag, "Error with connect to wifi $ssid")
                // An error ends connecting without completing, and hasNoDhcp and progress keep
                // their last values.
                wifiConnectionState = wifiConnectionState.copy(
                    isConnecting = false,
                    isError = true,
                    isCompleted = false
                )
            })
        }
    }
}

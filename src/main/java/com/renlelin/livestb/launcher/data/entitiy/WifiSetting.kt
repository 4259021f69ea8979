/*
 * Immutable record of one Wi-Fi network's identifiers, frequency and level, plus saved and
 * connected flags that default to false.
 */
package com.renlelin.livestb.launcher.data.entitiy

import androidx.annotation.Keep

@Keep
data class WifiSetting (
    val ssid: String,
    val bssid: String,
    val frequency: Int,
    val level: Int,
    val isSaved: Boolean = false,
    val isConnected: Boolean = false
) {

    override fun toString(): String {
        return "WifiSetting(ssid='$ssid', bssid='$bssid', frequency=$frequency, level=$level, isSaved=$isSaved, isConnected=$isConnected)"
    }
}

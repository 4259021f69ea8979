/*
 * Maps a Wi-Fi signal level to one of five Material icons.
 */
package com.renlelin.livestb.launcher.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NetworkWifi1Bar
import androidx.compose.material.icons.filled.NetworkWifi2Bar
import androidx.compose.material.icons.filled.NetworkWifi3Bar
import androidx.compose.material.icons.filled.SignalWifi0Bar
import androidx.compose.material.icons.filled.SignalWifi4Bar
import androidx.compose.ui.graphics.vector.ImageVector

object IconUtil {

    /**
     * Signal level 0 to 4, as NetworkUtil and the wizard compute it.
     */
    fun toWifiSignalIcon(level: Int): ImageVector {
        // Out-of-range levels are clamped rather than rejected. Anything at or below 0 shows no
        // bars, and anything above 3 shows full bars, so level 7 gets the four-bar icon.
        return when {
            level <= 0 -> Icons.Filled.SignalWifi0Bar
            level == 1 -> Icons.Filled.NetworkWifi1Bar
            level == 2 -> Icons.Filled.NetworkWifi2Bar
            level == 3 -> Icons.Filled.NetworkWifi3Bar
            else -> Icons.Filled.SignalWifi4Bar
        }
    }
}

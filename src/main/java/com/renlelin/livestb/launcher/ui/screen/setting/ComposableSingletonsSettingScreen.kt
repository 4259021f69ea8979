package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renlelin.livestb.launcher.R

/**
 * Each lambda is a fixed icon slot for the setting screen; all share a 26.dp size and white tint,
 * so changing one alone makes the row icons inconsistent.
 */
object `ComposableSingletons$SettingScreenKt` {
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Wifi,
            contentDescription = "WiFi",
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
    }

    /**
     * Unlike the WiFi and Time icons, this description comes from a string resource, so it follows
     * the app language.
     */
    internal val `lambda-2`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Language,
            contentDescription = stringResource(R.string.setting_language),
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
    }

    internal val `lambda-3`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.AccessTime,
            contentDescription = "Time",
            modifier = Modifier.size(26.dp),
            tint = Color.White
        )
    }

    // Empty placeholder content
    internal val `lambda-4`: @Composable () -> Unit = {}
}

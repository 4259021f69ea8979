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

/*
 * Each function is a fixed icon slot for the setting screen; all share a 26.dp size and white tint,
 * so changing one alone makes the row icons inconsistent.
 */
@Composable
internal fun WifiIcon() {
    // A fixed English description; it does not follow the app language.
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
@Composable
internal fun LanguageIcon() {
    Icon(
        imageVector = Icons.Filled.Language,
        contentDescription = stringResource(R.string.setting_language),
        modifier = Modifier.size(26.dp),
        tint = Color.White
    )
}

/**
 * Like WifiIcon, its description is fixed English, not a resource.
 */
@Composable
internal fun TimeIcon() {
    Icon(
        imageVector = Icons.Filled.AccessTime,
        contentDescription = "Time",
        modifier = Modifier.size(26.dp),
        tint = Color.White
    )
}

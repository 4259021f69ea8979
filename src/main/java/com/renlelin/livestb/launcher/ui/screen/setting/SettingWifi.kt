/*
 * Draws the white text "Setting Wifi" in the top-start corner of a Box that takes no extra sizing.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun SettingWifi() {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        Text(text = "Setting Wifi", color = Color.White)
    }
}

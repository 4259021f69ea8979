/*
 * Supplies a composable lambda that draws nothing, for slots that must render nothing.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.runtime.Composable

object SettingAvatarEmptyContent {
    // Empty placeholder content
    internal val content: @Composable () -> Unit = {}
}

package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.runtime.Composable

/**
 * Holds a shared empty composable, so callers reuse this single instance instead of allocating a
 * new lambda.
 */
object `ComposableSingletons$SettingAvatarKt` {
    // Empty placeholder content
    internal val `lambda-1`: @Composable () -> Unit = {}
}

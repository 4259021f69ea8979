/*
 * Bundles one settings entry's icon, labels and target screen; onSelected defaults to a no-op, so
 * callers may omit it.
 */
package com.renlelin.livestb.launcher.ui.screen.setting

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingItem(
    val icon: ImageVector,
    val text: String,
    val description: String,
    val screen: String,
    val onSelected: () -> Unit = {}
)

/*
 * An immutable snapshot of a connection attempt, replaced through copy(); the defaults mean idle
 * with zero progress.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

data class WifiConnectionState(
    val isConnecting: Boolean = false,
    val hasNoDhcp: Boolean = false,
    val hasNoInternet: Boolean = false,
    val isError: Boolean = false,
    val isCompleted: Boolean = false,
    val progress: Float = 0f
)

/*
 * Launcher UI state, which by default starts as loading and not activated.
 */
package com.renlelin.livestb.launcher.ui

data class AppLauncherState
    (val isLoading: Boolean = true, val isActivated: Boolean = false)

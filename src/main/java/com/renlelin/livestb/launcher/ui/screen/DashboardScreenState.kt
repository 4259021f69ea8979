package com.renlelin.livestb.launcher.ui.screen

/**
 * Progress flags of a screen that follows an update; all false before anything starts.
 */
data class DashboardScreenState(
    val isLoading: Boolean = false,
    val isLoaded: Boolean = false,
    val isUpdated: Boolean = false,
    val isError: Boolean = false,
)

/*
 * Immutable provisioning flags, all false by default. The screen reads only isBaptized.
 */
package com.renlelin.livestb.launcher.ui.screen.baptize

data class BaptizeState(
    val hasInternet: Boolean = false,
    val isSocketConnected: Boolean = false,
    val isSocketConnecting: Boolean = false,
    val isBaptized: Boolean = false,
)

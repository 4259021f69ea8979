/*
 * Holds two launch flags, defaulting to not baptized and expired.
 */
package com.renlelin.livestb.launcher

data class AppLaunchingState(
    val isBaptized: Boolean = false,
    val isExpired: Boolean = true
)

/*
 * Wraps two common screens in the lambda signature that the navigation graph expects. Each lambda
 * ignores the back stack entry, because neither screen takes arguments.
 */
package com.renlelin.livestb.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.renlelin.livestb.launcher.ui.common.BlankScreen
import com.renlelin.livestb.launcher.ui.common.NoInternetScreen

val BlankScreenRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    BlankScreen()
}

val NoInternetScreenRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    NoInternetScreen()
}

/*
 * Pairs a parent and a child Compose Modifier as one value.
 */
package com.renlelin.livestb.launcher.util

import androidx.compose.ui.Modifier

data class FocusRequesterModifiers(
    val parentModifier: Modifier,
    val childModifier: Modifier
)

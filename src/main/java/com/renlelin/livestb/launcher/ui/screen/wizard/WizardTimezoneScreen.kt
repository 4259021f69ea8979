/*
 * Composable wizard screen that takes a timezone callback, defaulting to a no-op.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.compose.runtime.Composable

@Composable
fun WizardTimezoneScreen(
    onTimezoneSelected: () -> Unit = {}
) {
}

/*
 * Sends the password state's current value to the view model's Wi-Fi connect call, then clears
 * focus.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

suspend fun connectWifiWithPassword(
    viewModel: WizardViewModel,
    context: Context,
    password: MutableState<String>,
    focusManager: FocusManager
) {
    viewModel.connectWiFi(context, password.value)
    // Reached only after connectWiFi returns; if it throws, focus stays put.
    focusManager.clearFocus()
}

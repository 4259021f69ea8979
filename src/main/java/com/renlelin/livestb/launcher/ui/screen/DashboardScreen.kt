package com.renlelin.livestb.launcher.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import com.renlelin.livestb.launcher.data.LauncherViewModel
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.ui.common.AppUpdate
import com.renlelin.livestb.launcher.ui.screen.activation.ActivationViewModel
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.LiveLog

/**
 * The launcher's home: the white label the launcher view model holds, from which the player app is
 * started when it is installed; onLoaded is called once it shows.
 */
@Composable
fun DashboardScreen(
    applicationContext: Context,
    viewModel: LauncherViewModel,
    activationViewModel: ActivationViewModel,
    onLoaded: () -> Unit
) {
    // Falls back to the stored white label until the view model holds one.
    val whiteLabel = viewModel.whiteLabel.value ?: WhiteLabel.load()
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit: runs once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        // The home holds the focus, so the remote's keys reach the launcher's key handler.
        focusRequester.requestFocus()
        // Null when the player is not installed, and then nothing is launched.
        DeviceUtil.getInstalledApp(applicationContext, "com.renlelin.livestb")?.let {
            LiveLog.debug("DashboardScreen", "Launching the player $it")
            DeviceUtil.launchApp(applicationContext, it, false)
        }
        // Runs whether or not the player was launched.
        onLoaded()
    }

    // focusRequester must come before focusable in the chain, or requestFocus finds no target.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black).focusRequester(focusRequester).focusable()) {
        AppUpdate(whiteLabel = whiteLabel, title = whiteLabel.name, subTitle = whiteLabel.support)
    }
}

/*
 * Hosts the setup wizard's screens in a navigation graph that starts at the welcome screen. No
 * callback here calls navController to move between screens. Instead, each callback launches a
 * coroutine that passes a WizardStage to viewModel.setStage, or in one case to viewModel.back.
 * Only the room and waiting-for-network screens call onCompleted, and both initialise device
 * settings first.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.ui.Screens
import com.renlelin.livestb.launcher.ui.screen.wifi.NoInternetScreen
import com.renlelin.livestb.launcher.util.LiveLog
import kotlinx.coroutines.launch

@Composable
fun WizardNavHost(
    navController: NavHostController,
    modifier: Modifier = Modifier,
    viewModel: WizardViewModel,
    onCompleted: () -> Unit
) {
    // The scope is tied to this composition, so a pending stage change is cancelled if the host
    // leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    NavHost(navController = navController, startDestination = Screens.WelcomeScreen(), modifier = modifier) {
        composable(Screens.NoInternetScreen()) {
            // Continuing from the offline screen skips Wi-Fi setup and moves straight to the
            // AVATAR stage.
            NoInternetScreen(onContinue = { coroutineScope.launch { viewModel.setStage(WizardStage.AVATAR) } })
        }
        composable(Screens.SelectWifiScreen()) {
            SelectWiFiScreen(
                viewModel,
                onPasswordNeeded = { coroutineScope.launch { viewModel.setStage(WizardStage.WIFI_PASSWORD) } },
                onSkip = { coroutineScope.launch { viewModel.setStage(WizardStage.AVATAR) } }
            )
        }
        composable(Screens.WelcomeScreen()) {
            WelcomeScreen(
                viewModel,
                onContinue = {
                    LiveLog.debug("WizardNavHost", "Navigating to ${Screens.SelectWifiScreen}")
                    coroutineScope.launch { viewModel.setStage(WizardStage.WIFI_SSID) }
                }
            )
        }
        // Both outcomes, connected or back, request the AVATAR stage, so leaving password entry
        // does not return to the Wi-Fi list.
        composable(Screens.EnterWifiPasswordScreen()) {
            EnterWifiPasswordScreen(
                viewModel,
                onConnected = { coroutineScope.launch { viewModel.setStage(WizardStage.AVATAR) } },
                onBack = { coroutineScope.launch { viewModel.setStage(WizardStage.AVATAR) } }
            )
        }
        // applyAvatar runs synchronously before the ROOM stage is requested. Back goes through
        // viewModel.back with NO_INTERNET rather than setStage.
        composable(Screens.AvatarScreen()) {
            WizardAvatarScreen(
                viewModel,
                onContinue = {
                    viewModel.applyAvatar(it)
                    coroutineScope.launch { viewModel.setStage(WizardStage.ROOM) }
                },
                onBack = { coroutineScope.launch { viewModel.back(WizardStage.NO_INTERNET) } }
            )
        }
        // onContinue applies the room, then marks the wizard completed, then initialises device
        // settings, and only then calls the caller's onCompleted. Going offline requests the
        // NO_INTERNET stage.
        composable(Screens.RoomScreen()) {
            WizardRoomScreen(
                viewModel,
                onContinue = {
                    LiveLog.debug("WizardNavHost", "Selected room on $it")
                    viewModel.applyRoom(it)
                    viewModel.markCompleted()
                    viewModel.initDeviceSettings()
                    onCompleted()
                },
                onOffline = { coroutineScope.launch { viewModel.setStage(WizardStage.NO_INTERNET) } },
                onBack = { coroutineScope.launch { viewModel.setStage(WizardStage.AVATAR) } }
            )
        }
        // This path finishes the wizard without applying a room or calling markCompleted, unlike
        // the room screen.
        composable(Screens.WaitingForNetwork()) {
            WaitingForNetwork(
                viewModel = viewModel,
                onContinued = {
                    viewModel.initDeviceSettings()
                    onCompleted()
                }
            )
        }
    }
}

/*
 * Runs a first-run setup wizard in which the view model's stage is the only thing that moves
 * between screens. Each screen callback just calls setStage, and a LaunchedEffect keyed on
 * wizardStage turns the new stage into a navigation call through navigateToStage. The NavHost
 * always starts on the welcome screen, so the first run of the effect is what jumps to a stage
 * that was already set. The wizard ends through onCompleted, either one second after a room is
 * chosen or as soon as the waiting screen reports a network.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.ui.Screens
import com.renlelin.livestb.launcher.ui.screen.wifi.NoInternetScreen
import com.renlelin.livestb.launcher.util.LiveLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Log tag used by both functions here; as a public top-level constant it is visible across the
 * whole package.
 */
const val tag = "WelcomeWizardScreen"

@Composable
fun WelcomeWizardScreen(
    viewModel: WizardViewModel,
    onCompleted: () -> Unit = {},
) {
    val navController = rememberNavController()
    val coroutineScope = rememberCoroutineScope()

    // The empty handler swallows the system back press, so the user can neither leave the wizard
    // nor pop its screens; moving back happens only through stage changes such as the room
    // screen's onBack.
    BackHandler {
       // do nothing
    }

    LiveLog.debug(tag, "WelcomeWizardScreen -> ${viewModel.wizardData} ${viewModel.wizardData.stage}")
    // The effect restarts only when recomposition sees a different wizardStage value, so setting
    // the stage it already holds does not navigate again.
    LaunchedEffect(viewModel.wizardStage) {
        LiveLog.debug(tag, "Going to stage: ${viewModel.wizardStage}")
        System.out.print(navController.currentDestination.toString())
        navigateToStage(viewModel, navController)
    }

    NavHost(navController = navController, startDestination = Screens.WelcomeScreen(), modifier = Modifier) {
        composable(Screens.NoInternetScreen()) {
            NoInternetScreen(onCompleted = {
                coroutineScope.launch {
                    // A lost connection sends the user to Wi-Fi selection, while a restored one
                    // skips straight to the avatar step.
                    viewModel.setStage(WizardStage.WIFI_SSID)
                }
            }, onConnected = {
               coroutineScope.launch {
                   viewModel.setStage(WizardStage.AVATAR)
               }
            })
        }

        composable(Screens.SelectWifiScreen()) {
            SelectWiFiScreen(viewModel = viewModel, onWifiSelected = {
                coroutineScope.launch {
                    viewModel.setStage(WizardStage.WIFI_PASSWORD)
                }
            }, onConnected = {
                coroutineScope.launch {
                   viewModel.setStage(WizardStage.AVATAR)
                }
            })
        }

        composable(Screens.WelcomeScreen()) {
            WelcomeScreen(viewModel = viewModel, onLanguageSelected = {
                LiveLog.debug(tag, "Navigating to ${Screens.SelectWifiScreen}")
                coroutineScope.launch {
                    viewModel.setStage(WizardStage.WIFI_SSID)
                }
            })
        }

        composable(Screens.EnterWifiPasswordScreen()) {
            EnterWifiPasswordScreen(viewModel = viewModel, onCompleted = {
                coroutineScope.launch {
                    viewModel.setStage(WizardStage.AVATAR)
                }
            }, onConnected = {
                coroutineScope.launch {
                    viewModel.setStage(WizardStage.AVATAR)
                }
            })
        }

        composable(Screens.AvatarScreen()) {
            // applyAvatar runs synchronously, before the coroutine switches the stage to ROOM.
            WizardAvatarScreen(viewModel = viewModel, onAvatarSelected = { avatar ->
                viewModel.applyAvatar(avatar)
                coroutineScope.launch {
                    viewModel.setStage(WizardStage.ROOM)
                }
            }, onDisconnected = {
                coroutineScope.launch {
                    LiveLog.debug(tag, "There is no internet, go back to network settings")
                    // The guard keeps the wizard from setting WIFI_SSID again when it is already
                    // on that stage.
                    if(!viewModel.isCurrentStage(WizardStage.WIFI_SSID)) {
                        viewModel.setStage(WizardStage.WIFI_SSID)
                    }
                }
            })
        }

        composable(Screens.RoomScreen()) {
            WizardRoomScreen(viewModel = viewModel, onRoomSelected = { room ->
                LiveLog.debug(tag, "Selected room on $room")
                viewModel.applyRoom(room)
                viewModel.markCompleted()
                viewModel.initDeviceSettings()
                coroutineScope.launch {
                    // Room, completion flag and device settings are all applied before this point;
                    // the one-second pause only holds the room screen before onCompleted.
                    delay(1000)
                    onCompleted.invoke()
                }
            }, onDisconnected = {
                coroutineScope.launch {
                    viewModel.setStage(WizardStage.NO_INTERNET)
                }
            }, onBack = {
                coroutineScope.launch {
                    viewModel.setStage(WizardStage.AVATAR)
                }
            })
        }

        composable(Screens.WaitingForNetwork()) {
            // This path finishes right away and, unlike the room path, does not call
            // markCompleted.
            WaitingForNetwork(viewModel = viewModel, onNetworkConnected = {
                viewModel.initDeviceSettings()
                onCompleted()
            })
        }
    }
}

/**
 * Each call pushes a new destination and pops nothing, so the back stack grows with every stage
 * change; a null stage leaves the current screen, and any stage not listed falls back to the
 * welcome screen.
 */
private fun navigateToStage(model: WizardViewModel, navController: NavController) {
    if(model.wizardStage == null) return
    LiveLog.debug(tag, "Going to stage: ${model.wizardStage}")

    when(model.wizardStage) {
        WizardStage.WAITING_CONNECTION -> navController.navigate(Screens.WaitingForNetwork())
        WizardStage.LANGUAGE_SETTING -> navController.navigate(Screens.WelcomeScreen())
        WizardStage.WIFI_SSID -> navController.navigate(Screens.SelectWifiScreen())
        WizardStage.WIFI_PASSWORD ->navController.navigate(Screens.EnterWifiPasswordScreen())
        WizardStage.AVATAR -> navController.navigate(Screens.AvatarScreen())
        WizardStage.ROOM -> navController.navigate(Screens.RoomScreen())
        WizardStage.NO_INTERNET -> navController.navigate(Screens.NoInternetScreen())
        else -> navController.navigate(Screens.WelcomeScreen())
    }
}

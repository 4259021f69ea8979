/*
 * Hosts the launcher's root Compose UI. It builds the activation view model around a connectivity
 * observer, starts both view models' connections once on an IO dispatcher, and drives a NavHost
 * from one piece of remembered state. Each change of that state re-runs a navigation effect that
 * picks the blank, loading or dashboard route. A Back key-up on the surface tries to launch the
 * installed com.renlelin.livestb app, while system back is swallowed.
 */
package com.renlelin.livestb.launcher.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.renlelin.livestb.launcher.data.LauncherViewModel
import com.renlelin.livestb.launcher.data.StreamRepository
import com.renlelin.livestb.launcher.ui.screen.DashboardScreen
import com.renlelin.livestb.launcher.ui.screen.SplashScreen
import com.renlelin.livestb.launcher.ui.screen.activation.ActivationViewModel
import com.renlelin.livestb.launcher.util.ConnectivityObserver
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.LiveLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppLauncher(applicationContext: Context, viewModel: LauncherViewModel) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The keyed effect below restarts whenever this value is replaced; copy() produces a new
    // value, so the change is seen.
    var state by remember {
        mutableStateOf(AppLauncherState(false, true))
    }

    val repository = remember {
        StreamRepository.instance
    }

    val observer = remember { ConnectivityObserver(context, "AppLauncher") }

    // The initializer runs only when no ActivationViewModel exists yet in the current
    // ViewModelStoreOwner, so a later composition reuses that instance and the observer it was
    // built with.
    val activationViewModel: ActivationViewModel = viewModel {
        ActivationViewModel(observer)
    }

    val navController = rememberNavController()

    val coroutineScope = rememberCoroutineScope()

    // The handler only logs, so system back never pops the NavHost or finishes the activity
    // through this dispatcher.
    BackHandler {
        LiveLog.debug("AppLauncher","Do Nothing and no one can leave the app")
    }

    // Keyed on Unit, this runs once while AppLauncher stays in composition. The three calls run in
    // sequence on the IO dispatcher, so init finishes before either connect starts.
    LaunchedEffect(Unit) {
        launch {
            withContext(Dispatchers.IO) {
                activationViewModel.init(context)
                activationViewModel.connect(context)
                viewModel.connect()
            }
        }
    }
    LiveLog.debug("AppLauncher","Working on with state -> $state")
    LaunchedEffect(key1 = state) {
        LiveLog.debug("AppLauncher","Getting state for navigation -> $state")
        when {
            state.isLoading -> {
                LiveLog.debug("AppLauncher","The device is now in loading state")
                // While loading, the blank route is chosen if isAppRunning reports the package as
                // running; otherwise the splash route is shown.
                if (viewModel.isAppRunning("com.renlelin.livestb")) {
                    LiveLog.info("AppLauncher","Opening BlankScreen on state: $state")
                    navController.navigate(Screens.BlankScreen())
                } else {
                    LiveLog.info("AppLauncher","Opening LoadingScreen on state: $state")
                    navController.navigate(Screens.LoadingScreen())
                }
            }
            else -> {
                LiveLog.info("AppLauncher","Opening Dashboard on state: $state")
                navController.navigate(Screens.DashboardScreen())
            }
        }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .onKeyEvent { keyEvent ->
                LiveLog.debug("AppLauncher",keyEvent.toString())
                when {
                    // Only the Back key-up is consumed; Back key-down and every other key return
                    // false and keep propagating.
                    keyEvent.type == KeyEventType.KeyUp && keyEvent.key == Key.Back -> {
                        coroutineScope.launch {
                            LiveLog.debug("AppLauncher","Launch player on callback (onEnd) ...")
                                val installedApp =
                                    DeviceUtil.getInstalledApp(context, "com.renlelin.livestb")
                                // If getInstalledApp yields null, nothing is launched.
                                installedApp?.let {
                                    LiveLog.debug("AppLauncher",
                                        "The app is installed, launching livestb ... with $installedApp"
                                    )
                                    DeviceUtil.launchApp(context, installedApp, false)
                                }
                        }

                        true
                    }
                    else -> false
                }
            }
    ) {
        LiveLog.debug("AppLauncher","State changed to $state")
        // BlankScreen is the start destination, so it shows until the state effect navigates
        // elsewhere.
        NavHost(
            navController = navController, startDestination = Screens.BlankScreen(),
        ) {
            composable(Screens.BlankScreen(), content = BlankScreenRoute)

            composable(Screens.LoadingScreen()) {
                LiveLog.debug("AppLauncher","Opening SplashScreen ...")
                SplashScreen()
            }
            composable(Screens.NoInternetScreen(), content = NoInternetScreenRoute)
            composable(Screens.DashboardScreen()) {
                LiveLog.debug("AppLauncher","Composing DashboardScreen ...")
                // This callback is the only place here that changes state. For example, with
                // isLoading true, the callback stores a copy with isLoading false. The new key
                // restarts the effect above, which takes the else branch and navigates to
                // DashboardScreen.
                DashboardScreen(applicationContext, viewModel, activationViewModel) { state = state.copy(isLoading = false)  }
            }
        }
    }

}

package com.renlelin.livestb.launcher

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renlelin.livestb.launcher.data.LauncherViewModel
import com.renlelin.livestb.launcher.data.StreamRepository
import com.renlelin.livestb.launcher.ui.AppLauncher
import com.renlelin.livestb.launcher.ui.common.BlankScreen
import com.renlelin.livestb.launcher.ui.screen.SplashScreen
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.ActivationUtil
import com.renlelin.livestb.launcher.util.BaptizeUtil
import com.renlelin.livestb.launcher.util.ConnectivityObserver
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.NetworkUtil
import com.renlelin.livestb.launcher.util.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LiveApp(viewModel: MainViewModel, withInternet: Boolean = false) {
  val tag = "LiveApp"
  LiveLog.debug(tag, "Loading LiveApp")
  LiveSTBLauncherTheme {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val appState = viewModel.appState
    val connectivityState by viewModel.connectivityFlow.collectAsState(ConnectivityObserver.Status.Unknown)
    val launcherViewModel = remember { LauncherViewModel(context, StreamRepository.instance) }

    // A constant key runs the first check once per composition entry, passing the caller's
    // internet flag.
    LaunchedEffect(true) {
      viewModel.checkState(context, withInternet)
    }

    DisposableEffect(lifecycleOwner) {
      val observer = LifecycleEventObserver { _, event ->
        LiveLog.debug(tag, "Resume to activity event $event")
        // Each resume re-checks the state without the internet flag, so returning from the wizard,
        // activation or Wi-Fi screens can move the app on.
        if (Lifecycle.Event.ON_RESUME == event) {
          viewModel.checkState(context)
        } else if (Lifecycle.Event.ON_DESTROY == event) {
          // The launcher view model lives outside any ViewModelStore, so its connection is closed
          // here when the activity is destroyed.
          launcherViewModel.disconnect()
        }
      }

      lifecycleOwner.lifecycle.addObserver(observer)

      onDispose {
        LiveLog.debug(tag, "Disposing AppLauncher ...")
        lifecycleOwner.lifecycle.removeObserver(observer)
      }
    }

    // Time is synced each time connectivity becomes Available, keyed on the status so a
    // recomposition alone does not repeat it.
    if (connectivityState == ConnectivityObserver.Status.Available) {
      LaunchedEffect(connectivityState) {
        scope.launch {
          withContext(Dispatchers.IO) {
            DeviceUtil.syncTime()
          }
        }
      }
    }

    LiveLog.info(tag, "Working on with state -> ${appState.value}")
    // The navigation branches call startActivity from composition, so any recomposition while the
    // state is unchanged starts the activity again.
    when (appState.value) {
      AppState.LaunchPlayer -> {
        LiveLog.info(tag, "Opening AppLauncher ...")
        AppLauncher(context, launcherViewModel)
      }

      AppState.NoSetup -> {
        LiveLog.info(tag, "Opening Wizard ...")
        context.startActivity(Intent(context, WizardActivity::class.java))
      }

      AppState.NoActivation -> {
        LiveLog.info(tag, "Opening Activation ...")
        context.startActivity(Intent(context, ActivationActivity::class.java))
      }

      AppState.NoBaptize -> {
        LiveLog.info(tag, "Opening Baptizing ...")
        context.startActivity(Intent(context, BaptizeActivity::class.java))
      }

      AppState.NoConnection -> {
        LiveLog.info(tag, "Opening WifiSetting ...")
        context.startActivity(Intent(context, WifiSettingActivity::class.java))
      }

      AppState.Idle -> {
        LiveLog.info(tag, "Opening SplashScreen ...")
        SplashScreen("")
      }

      else -> {
        LiveLog.info(tag, "Opening BlankScreen ...")
        BlankScreen()
      }
    }
  }
}

@Composable
fun LoadingApp(viewModel: MainViewModel, onCompleted: (Boolean) -> Unit = {}) {
  val tag = "LoadingApp"
  val maxRetry = 10
  val context = LocalContext.current
  val coroutineScope = rememberCoroutineScope()
  var storeInitialized by remember { mutableStateOf(false) }
  var hasInternet by remember { mutableStateOf(false) }
  var retryCount by remember { mutableIntStateOf(0) }
  val loadingText = stringResource(R.string.label_loading)
  // Loading completes once the store is ready and either the network answered or all retries were
  // spent, so it never waits forever offline; with 10 retries and a 500 ms pause the wait is about
  // five seconds.
  val isCompleted by remember { derivedStateOf { storeInitialized && (hasInternet || retryCount >= maxRetry) } }
  var splashText by remember { mutableStateOf(loadingText) }

  LiveLog.info(
    tag, "Loading App, storeInitialized => $storeInitialized, hasInternet => $hasInternet, " +
      "retryCount => $retryCount, retryMax => $maxRetry"
  )

  LaunchedEffect(true) {
    // Store must be initialized before the baptize and activation checks, which are read right
    // after it.
    Store.init(context)
    storeInitialized = true

    if (!BaptizeUtil.isBaptized(context)) {
      onCompleted(hasInternet)
    }

    if (!ActivationUtil.isActivated(context)) {
      onCompleted(hasInternet)
    }

    // Startup commands run in the background and are not awaited, so connectivity polling starts
    // at once.
    coroutineScope.launch {
      withContext(Dispatchers.IO) {
        viewModel.executeStartupCommand()
        viewModel.executeLaunchProcedure(context)
      }
    }

    splashText = context.getString(R.string.looking_for_internet_connection)
    // onCompleted can fire several times: once for each failed baptize or activation check, again
    // after polling, and again from the isCompleted effect, so the callback must tolerate repeats.
    withContext(Dispatchers.IO) {
      // Poll for connectivity until it is available or the retry budget is spent
      while (!hasInternet && retryCount < maxRetry) {
        LiveLog.info(tag, "Checking connectivity $retryCount")
        // The delay and increment still run after a successful check, so even an immediate success
        // costs one 500 ms pause.
        hasInternet = NetworkUtil.hasInternet()
        delay(500L)
        retryCount++
      }
      // This line is logged even when the connection was found.
      LiveLog.info(tag, "Giving up ..., let's go to setup internet screen ..")
      onCompleted(hasInternet)
    }
  }

  LaunchedEffect(isCompleted) {
    if (isCompleted) {
      onCompleted(hasInternet)
    }
  }

  LiveSTBLauncherTheme {
    SplashScreen(splashText)
  }
}

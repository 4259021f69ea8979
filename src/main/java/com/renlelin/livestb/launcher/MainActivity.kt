/*
 * Runs the launcher's home screen and routes the device to its next screen. A splash is shown
 * while LoadingApp initializes the Store, starts the startup commands and polls for internet. It
 * then hands over to LiveApp, which asks MainViewModel for the device state and either shows the
 * app launcher or starts the matching setup activity. The activity also binds RemoteService on
 * resume and hands it a RemoteServiceDelegate. It intercepts keys: releasing MENU or F3 opens
 * settings, and holding VOL+ for five seconds opens ResetActivity when DeviceUtil allows it.
 */
package com.renlelin.livestb.launcher

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renlelin.livestb.launcher.activities.SettingsActivity
import com.renlelin.livestb.launcher.data.LauncherViewModel
import com.renlelin.livestb.launcher.data.StreamRepository
import com.renlelin.livestb.launcher.service.RemoteServiceDelegate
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity() : ComponentActivity() {
    /**
     * True from onServiceConnected until onServiceDisconnected; onResume and onDestroy read it to
     * decide whether to bind or unbind.
     */
    private var isServiceBound = false
    private var created = false
    /**
     * Marks a bind request that has not yet produced a callback, so a second onResume in that
     * window does not issue another bindService.
     */
    private var isCreatingService = false
    private var remoteService: RemoteService? = null
    /**
     * Built once per activity on an IO scope, but only initialized with the application context
     * when the service actually connects.
     */
    private val remoteServiceDelegate: RemoteServiceDelegate = RemoteServiceDelegate(StreamRepository.instance, CoroutineScope(Dispatchers.IO))
    private val tag = "MainActivity"
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            LiveLog.debug(tag, "Connected to service")
            isCreatingService = false
            isServiceBound = true
            remoteServiceDelegate.init(applicationContext)
            // The cast expects the binder returned by RemoteService itself; any other binder type
            // throws ClassCastException here.
            val binder = iBinder as RemoteService.RemoteServiceBinder
            remoteService = binder.getService()
            // The delegate is attached only after remoteService is assigned, so the service starts
            // reporting to an initialized delegate.
            remoteService?.setDelegate(remoteServiceDelegate)
        }

        // Clearing both flags lets the next onResume bind again; remoteService keeps its last
        // reference.
        override fun onServiceDisconnected(className: ComponentName) {
            LiveLog.debug(tag, "Disconnected to service")
            isCreatingService = false
            isServiceBound = false
        }
    }

    /**
     * Called from a background thread started in onResume. The flag is set before binding and is
     * cleared on failure or by a callback.
     */
    private fun initServiceConnection() {
        isCreatingService = true
        LiveLog.debug(tag, "Initial service connection [$isServiceBound] ...")
        if (!isServiceBound) {
            val intent = Intent("LiveSTBRemoteService")
            // The Java package of the RemoteService class is used as the target package, so the
            // intent resolves only within an app with that package name.
            val pack = RemoteService::class.java.`package`?.name
            LiveLog.debug(tag, "Creating service intent with $pack")
            intent.setPackage(pack)
            LiveLog.debug(tag, "Creating service binder with $intent")
            // BIND_AUTO_CREATE starts the service if it is not running; the connection callbacks
            // arrive later on the main thread.
            val bindingStatus = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            if (!bindingStatus) {
                LiveLog.debug(tag, "Something went wrong, we cannot bind to service")
                // Nothing is pending, so the next onResume tries again.
                isCreatingService = false
            }
        }
    }

    private val volumeUpHoldThreshold = 5000L // 5 seconds in milliseconds
    /**
     * Zero means no VOL+ hold is being timed.
     */
    private var volumeUpPressedTime: Long = 0

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        LiveLog.debug(tag, "onDispatch $event")
        // Key events can arrive before LoadingApp has initialized the Store, so it is initialized
        // here on demand.
        if (!Store.initialized) {
            Store.init(applicationContext)
        }
        LiveLog.debug(tag, "Checking if we should go to setting")
        // MENU and F3 open settings once, on release.
        if (event.action == KeyEvent.ACTION_UP && (event.keyCode == KeyEvent.KEYCODE_MENU || KeyEvent.KEYCODE_F3 == event.keyCode)) {
            // Open settings when the menu key or F3 is released
            val settingsIntent = Intent(applicationContext, SettingsActivity::class.java)
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            settingsIntent.putExtra("from_launcher", true)
            applicationContext.startActivity(settingsIntent)
            return true
        }
        LiveLog.debug(tag, "Checking if device can now be reset")
        // When reset is disallowed, every key except the settings shortcut goes straight to the
        // default handling.
        if (!DeviceUtil.canReset()) {
            LiveLog.debug(tag, "Device cannot be reset, passing event to other receivers")
            return super.dispatchKeyEvent(event)
        }
        LiveLog.debug(tag, "Checking if the VOL+ is is holding")
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // The hold is measured across auto-repeated ACTION_DOWN events: the first
                    // records the time and later repeats compare against it. For example, pressed
                    // at 1000 ms, a repeat at 6000 ms gives 5000, which meets the threshold.
                    if (volumeUpPressedTime == 0L) {
                        volumeUpPressedTime = System.currentTimeMillis()
                    }

                    val holdDuration = System.currentTimeMillis() - volumeUpPressedTime

                    if (holdDuration >= volumeUpHoldThreshold) {
                        LiveLog.debug(tag, "Resetting device ...")
                        startActivity(Intent(this, ResetActivity::class.java))
                        // Clearing the timer means continued holding must last another full five
                        // seconds before triggering again.
                        volumeUpPressedTime = 0 // Reset the timer
                        return true // Consume the event
                    }
                    return super.dispatchKeyEvent(event) // Let other receivers handle it for now
                }
            }
            KeyEvent.ACTION_UP -> {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Releasing VOL+ before the threshold discards the partial hold.
                    volumeUpPressedTime = 0 // Reset the timer
                    return super.dispatchKeyEvent(event) // Let other receivers handle it
                }
            }
        }

        LiveLog.debug(tag, "Passing key event to other classes")
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an instance at the root of its task builds the UI; any other instance finishes at
        // once, so a single launcher screen exists.
        if (isTaskRoot) {
            LiveLog.debug(tag, "Creating new activity .. created => $created [$savedInstanceState], $this")
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            LiveLog.info(tag, "Starting app version 1.1.5 - release (68)")
            // LoadingApp is shown until its callback fires, then LiveApp replaces it with the
            // reported internet flag. Nothing sets ready back to false, so this composition never
            // returns to loading.
            setContent {
                val viewModel: MainViewModel = remember { MainViewModel(applicationContext) }
                var ready by remember { mutableStateOf(false) }
                var hasInternet by remember { mutableStateOf(false) }

                if (!ready) LoadingApp(viewModel)  { connected ->
                    ready = true
                    hasInternet = connected
                }
                else LiveApp(viewModel, hasInternet)
            }
        } else {
            LiveLog.debug(tag, "Is task root, so finish the task .. $this")
            finish()
        }
    }

    override fun onDestroy() {
        LiveLog.debug(tag,"Handle shutdown properly ...")
        // Unbinding happens only while bound, since unbinding an unknown connection throws.
        if (isServiceBound) unbindService(serviceConnection)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        println("onKeyDown $keyCode, event $event")
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // A bind starts only when neither bound nor pending; the bind call itself runs on a new
        // thread.
        if (!isServiceBound && !isCreatingService) {
            CoroutineScope(Dispatchers.IO).launch {
                Thread {
                    LiveLog.debug(tag, "Initializing service connection on resume")
                    initServiceConnection()
                }.start()
            }
        }
    }
}

@Composable
fun LiveApp(viewModel: MainViewModel, withInternet: Boolean = false) {
  val tag = "LiveApp"
  LiveLog.debug(tag, "Loading LiveApp")
  LiveSTBLauncherTheme {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val appState = viewModel.appState
    // Reads Unknown until the connectivity flow emits its first status.
    val connectivityState by viewModel.connectivityFlow.collectAsState(ConnectivityObserver.Status.Unknown)
    // Kept across recompositions and disconnected when the lifecycle owner is destroyed.
    val launcherViewModel = remember { LauncherViewModel(context, StreamRepository.instance) }

    // A constant key runs the first check once per composition entry, passing the caller's
    // internet flag. The resume event that the observer below gets on being added checks too, so
    // this one does not open a failing screen a second time.
    LaunchedEffect(true) {
      viewModel.checkState(context, withInternet, reopens = false)
    }

    DisposableEffect(lifecycleOwner) {
      val observer = LifecycleEventObserver { _, event ->
        LiveLog.debug(tag, "Resume to activity event $event")
        if (Lifecycle.Event.ON_RESUME == event) {
          // Each resume rechecks with reopens true. Returning from a setup screen that did not fix
          // the problem therefore bumps failedChecks and starts that screen again.
          viewModel.checkState(context)
        } else if (Lifecycle.Event.ON_DESTROY == event) {
          launcherViewModel.disconnect()
        }
      }

      lifecycleOwner.lifecycle.addObserver(observer)

      onDispose {
        LiveLog.debug(tag, "Disposing AppLauncher ...")
        lifecycleOwner.lifecycle.removeObserver(observer)
      }
    }

    // The effect exists only while the status is Available. A change from Available to Lost and
    // back to Available enters the composition again and syncs time a second time.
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
    // Each navigation branch starts its activity once per check that ends in its state, not again on
    // every recomposition.
    when (appState.value) {
      // Unlike the failing states, the player launcher is composed inline rather than started as
      // an activity.
      AppState.LaunchPlayer -> {
        LiveLog.info(tag, "Opening AppLauncher ...")
        AppLauncher(context, launcherViewModel)
      }

      AppState.NoSetup -> {
        LiveLog.info(tag, "Opening Wizard ...")
        // Keyed on failedChecks, so the effect starts the wizard when the branch is entered and
        // again whenever a reopening check fails, but not on plain recomposition.
        LaunchedEffect(viewModel.failedChecks.intValue) { context.startActivity(Intent(context, WizardActivity::class.java)) }
      }

      AppState.NoActivation -> {
        LiveLog.info(tag, "Opening Activation ...")
        LaunchedEffect(viewModel.failedChecks.intValue) { context.startActivity(Intent(context, ActivationActivity::class.java)) }
      }

      AppState.NoBaptize -> {
        LiveLog.info(tag, "Opening Baptizing ...")
        LaunchedEffect(viewModel.failedChecks.intValue) { context.startActivity(Intent(context, BaptizeActivity::class.java)) }
      }

      AppState.NoConnection -> {
        LiveLog.info(tag, "Opening WifiSetting ...")
        LaunchedEffect(viewModel.failedChecks.intValue) { context.startActivity(Intent(context, WifiSettingActivity::class.java)) }
      }

      // Idle is the initial state until the first check finishes.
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
  // For example, with the Store ready and no internet, isCompleted becomes true when retryCount
  // reaches 10.
  val isCompleted by remember { derivedStateOf { storeInitialized && (hasInternet || retryCount >= maxRetry) } }
  var splashText by remember { mutableStateOf(loadingText) }

  LiveLog.info(
    tag, "Loading App, storeInitialized => $storeInitialized, hasInternet => $hasInternet, " +
      "retryCount => $retryCount, retryMax => $maxRetry"
  )

  // The constant key runs this setup once for as long as LoadingApp stays composed.
  LaunchedEffect(true) {
    Store.init(context)
    storeInitialized = true

    if (!BaptizeUtil.isBaptized(context)) {
      // An unbaptized device reports completion right away with hasInternet still false, so
      // routing need not wait for the network.
      onCompleted(hasInternet)
    }

    if (!ActivationUtil.isActivated(context)) {
      onCompleted(hasInternet)
    }

    // Startup shell commands and socket setup run on IO without being awaited, in parallel with
    // the polling below.
    coroutineScope.launch {
      withContext(Dispatchers.IO) {
        viewModel.executeStartupCommand()
        viewModel.executeLaunchProcedure(context)
      }
    }

    splashText = context.getString(R.string.looking_for_internet_connection)
    withContext(Dispatchers.IO) {
      // Poll for connectivity until it is available or the retry budget is spent
      while (!hasInternet && retryCount < maxRetry) {
        LiveLog.info(tag, "Checking connectivity $retryCount")
        hasInternet = NetworkUtil.hasInternet()
        delay(500L)
        retryCount++
      }
      LiveLog.info(tag, "Giving up ..., let's go to setup internet screen ..")
      // Reports whether the polling found internet.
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

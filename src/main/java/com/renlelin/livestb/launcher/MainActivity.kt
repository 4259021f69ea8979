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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import com.renlelin.livestb.launcher.activities.SettingsActivity
import com.renlelin.livestb.launcher.data.StreamRepository
import com.renlelin.livestb.launcher.service.RemoteServiceDelegate
import com.renlelin.livestb.launcher.util.LiveLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Launcher activity that binds to RemoteService and routes remote keys: the menu key opens
 * settings, and holding VOL+ can start a device reset.
 */
class MainActivity() : ComponentActivity() {
    private var isServiceBound = false
    private var created = false
    private var isCreatingService = false
    private var remoteService: RemoteService? = null
    private val remoteServiceDelegate: RemoteServiceDelegate = RemoteServiceDelegate(StreamRepository.instance, CoroutineScope(Dispatchers.IO))
    private val tag = "MainActivity"
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        // The delegate is initialised before the service receives it, so the service never holds
        // an uninitialised delegate.
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            LiveLog.debug(tag, "Connected to service")
            isCreatingService = false
            isServiceBound = true
            remoteServiceDelegate.init(applicationContext)
            val mBinder = iBinder as RemoteService.RemoteServiceBinder
            remoteService = mBinder.getService()
            remoteService?.setDelegate(remoteServiceDelegate)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            LiveLog.debug(tag, "Disconnected to service")
            // Clearing the pending flag lets onResume try to bind again after the service drops.
            isCreatingService = false
            isServiceBound = false
        }
    }

    /**
     * The pending flag is set before binding so that a second onResume does not start another bind
     * while this one is in progress.
     */
    private fun initServiceConnection() {
        isCreatingService = true
        LiveLog.debug(tag, "Initial service connection [$isServiceBound] ...")
        if (!isServiceBound) {
            // The implicit action is limited to the package of the RemoteService class, so only
            // that package can answer the bind.
            val intent = Intent("LiveSTBRemoteService")
            val pack = RemoteService::class.java.`package`?.name
            LiveLog.debug(tag, "Creating service intent with $pack")
            intent.setPackage(pack)
            LiveLog.debug(tag, "Creating service binder with $intent")
            val bindingStatus = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            if (!bindingStatus) {
                LiveLog.debug(tag, "Something went wrong, we cannot bind to service")
            }
        }
    }

    private val volumeUpHoldThreshold = 5000L // 5 seconds in milliseconds
    private var volumeUpPressedTime: Long = 0

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        LiveLog.debug(tag, "onDispatch $event")
        // A key can arrive before anything else has initialised Store, so it is initialised here
        // on demand.
        if (!com.renlelin.livestb.launcher.util.Store.initialized) {
            com.renlelin.livestb.launcher.util.Store.init(applicationContext)
        }
        LiveLog.debug(tag, "Checking if we should go to setting")
        // && binds tighter than ||, so key code 133 opens settings on both press and release,
        // while MENU opens it only on release.
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_MENU || 133 == event.keyCode) {
            // Open settings when the menu key is released or key code 133 is seen
            val i = Intent(applicationContext, SettingsActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.putExtra("from_launcher", true)
            applicationContext.startActivity(i)
            return true
        }
        LiveLog.debug(tag, "Checking if device can now be reset")
        // The VOL+ hold gesture is only tracked while the device allows a reset. Otherwise every
        // key goes straight to the default handling.
        if (!com.renlelin.livestb.launcher.util.DeviceUtil.canReset()) {
            LiveLog.debug(tag, "Device cannot be reset, passing event to other receivers")
            return super.dispatchKeyEvent(event)
        }
        LiveLog.debug(tag, "Checking if the VOL+ is is holding")
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Only the first DOWN of a hold records the start time. Holding the key sends
                    // repeated DOWN events, and each one measures time from that start. For
                    // example, a press at t=0 with a repeat at t=5000 triggers the reset.
                    if (volumeUpPressedTime == 0L) {
                        volumeUpPressedTime = System.currentTimeMillis()
                    }

                    val holdDuration = System.currentTimeMillis() - volumeUpPressedTime

                    if (holdDuration >= volumeUpHoldThreshold) {
                        LiveLog.debug(tag, "Resetting device ...")
                        startActivity(Intent(this, ResetActivity::class.java))
                        // Clearing the start time means the next hold has to last the full 5
                        // seconds again.
                        volumeUpPressedTime = 0 // Reset the timer
                        return true // Consume the event
                    }
                    return super.dispatchKeyEvent(event) // Let other receivers handle it for now
                }
            }
            KeyEvent.ACTION_UP -> {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Releasing the key before the threshold cancels the hold.
                    volumeUpPressedTime = 0 // Reset the timer
                    return super.dispatchKeyEvent(event) // Let other receivers handle it
                }
            }
        }

        LiveLog.debug(tag, "Passing key event to other classes")
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only the instance at the root of its task shows the UI. Any other instance finishes at
        // once, so the launcher never stacks copies of itself.
        if (isTaskRoot) {
            super.onCreate(savedInstanceState)
            LiveLog.debug(tag, "Creating new activity .. created => $created [$savedInstanceState], $this")
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            LiveLog.info(tag, "Starting app version 1.1.5 - release (68)")
            setContent {
                val viewModel: MainViewModel = MainViewModel(applicationContext)
                var ready by remember { mutableStateOf(false) }
                var hasInternet by remember { mutableStateOf(false) }

                // The loading screen stays up until its callback reports connectivity. That result
                // is then kept and passed to the main screen.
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
        unbindService(serviceConnection)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        println("onKeyDown $keyCode, event $event")
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // No new bind is started while one is already bound or still pending.
        if (!isServiceBound && !isCreatingService) {
            CoroutineScope(Dispatchers.IO).launch {
                // The bind is started on a separate thread rather than the main thread.
                Thread {
                    LiveLog.debug(tag, "Initializing service connection on resume")
                    initServiceConnection()
                }.start()
            }
        }
    }
}

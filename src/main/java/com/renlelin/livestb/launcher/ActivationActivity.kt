/*
 * Hosts the activation screen and turns a long volume-up hold into a jump to the reset screen.
 * onCreate hands a remembered ConnectivityObserver to an ActivationViewModel, calls init then
 * connect, disconnects when the content leaves composition, and returns RESULT_OK once
 * ActivationScreen reports done. dispatchKeyEvent times holds only when DeviceUtil.canReset() is
 * true, sharing volumeUpPressedTime between down and up events.
 */
package com.renlelin.livestb.launcher

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renlelin.livestb.launcher.ui.screen.activation.ActivationScreen
import com.renlelin.livestb.launcher.ui.screen.activation.ActivationViewModel
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.ConnectivityObserver
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.LiveLog

class ActivationActivity : ComponentActivity() {

    private val tag = ActivationActivity::class.java.simpleName
    /**
     * Zero means no hold is being timed; it is cleared on release or after a reset starts.
     */
    private var volumeUpPressedTime = 0L // time to track long press
    private val volumeUpHoldThreshold = 5000L // 5 seconds

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        // On a device that cannot reset, every key goes straight to the normal dispatch.
        if (DeviceUtil.canReset().not()) return super.dispatchKeyEvent(event)

        when (event.action) {

            // Track the time when key was pressed
            KeyEvent.ACTION_DOWN -> {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Held keys repeat ACTION_DOWN, so only the first one of a hold records the
                    // start time.
                    if (volumeUpPressedTime == 0L) {
                        volumeUpPressedTime = System.currentTimeMillis()
                    }

                    // Example: the first down at 1000 ms gives 0; a repeat at 6000 ms gives 5000,
                    // which meets the threshold.
                    val pressDuration = System.currentTimeMillis() - volumeUpPressedTime

                    if (pressDuration >= volumeUpHoldThreshold) {
                        LiveLog.debug(tag, "Resetting device ...")
                        val resetIntent = Intent(this, ResetActivity::class.java)
                        startActivity(resetIntent)
                        // Clearing it makes a key still held start a fresh five-second count
                        // rather than reopening reset on the next repeat.
                        volumeUpPressedTime = 0L
                        return true
                    }
                    // Shorter holds return false and skip super.dispatchKeyEvent.
                    return false
                }
            }

            // Reset the timer on key release
            KeyEvent.ACTION_UP -> {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    volumeUpPressedTime = 0L
                    return false
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        setContent {
            LiveSTBLauncherTheme {
                val context = LocalContext.current
                val observer = remember { ConnectivityObserver(context, tag) }
                val viewModel = viewModel { ActivationViewModel(observer) }
                viewModel.init(context)
                viewModel.connect(context)
                // The Unit key runs this once per entry into composition, pairing disconnect with
                // the connect call above.
                DisposableEffect(Unit) {
                    onDispose {
                        viewModel.disconnect()
                    }
                }
                ActivationScreen(viewModel, onDone = {
                    setResult(RESULT_OK)
                    finish()
                })
            }
        }
    }
}

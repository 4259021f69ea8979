/*
 * Shows the welcome wizard in Compose and watches for a long volume-up hold that opens
 * ResetActivity, but only when DeviceUtil.canReset() allows it. dispatchKeyEvent stores the time
 * volume-up first goes down in volumeUpPressedTime and checks each later down event against the
 * five-second threshold. The stored time is cleared when the key is released or after the reset
 * screen opens. onCreate builds the wizard screen, and its completion callback returns RESULT_OK
 * and closes the activity.
 */
package com.renlelin.livestb.launcher

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.renlelin.livestb.launcher.ui.screen.wizard.WelcomeWizardScreen
import com.renlelin.livestb.launcher.ui.screen.wizard.WizardViewModel
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.LiveLog

/**
 * WizardActivity is responsible for displaying the Wizard screen.
 */
class WizardActivity :
    ComponentActivity() {
    val tag = WizardActivity::class.java.simpleName
    /**
     * Time in milliseconds that volume-up must stay down before the reset screen opens.
     */
    private val volumeUpHoldThreshold = 5000L
    /**
     * Zero means no volume-up hold is in progress; otherwise it is the wall-clock time of the
     * first down event of the current hold.
     */
    private var volumeUpPressedTime = 0L

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When resetting is not allowed, every key event goes straight to the superclass.
        if (!DeviceUtil.canReset()) return super.dispatchKeyEvent(event)

        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Android repeats ACTION_DOWN while a key is held, so only the first event of
                    // a hold stores the start time and the repeats keep it.
                    if (volumeUpPressedTime == 0L) {
                        volumeUpPressedTime = System.currentTimeMillis()
                    }
                    val currentTime = System.currentTimeMillis()
                    // Example: the first press at 10000 ms and a repeat at 15000 ms give 5000,
                    // which meets the threshold and opens ResetActivity.
                    return if (currentTime - volumeUpPressedTime >= volumeUpHoldThreshold) {
                        LiveLog.debug(tag, "Resetting device ...")
                        // Reset action start here
                        val intent = Intent(this, ResetActivity::class.java)
                        startActivity(intent)

                        // Reset the hold timer
                        volumeUpPressedTime = 0L
                        // Consume the event
                        true
                    } else {
                        // Until the threshold is reached, volume-up down events are not passed to
                        // the superclass.
                        false
                    }
                }
                super.dispatchKeyEvent(event)
            }

            KeyEvent.ACTION_UP -> {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Releasing volume-up before the threshold clears the timer, so the next press
                    // starts a new five-second count.
                    volumeUpPressedTime = 0L
                    return false
                }
                super.dispatchKeyEvent(event)
            }

            else -> super.dispatchKeyEvent(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            LiveSTBLauncherTheme {
                val context = LocalContext.current
                // remember keeps one WizardViewModel across recompositions of this content.
                val wizardViewModel = remember { WizardViewModel(context) }

                // Dengan background elements
                Surface(
                    modifier = Modifier.fillMaxSize().background(Color.Transparent)
                ) {
                    WelcomeWizardScreen(wizardViewModel) {
                        LiveLog.debug(tag, "Changed state from wizard to completed")
                        // Reports RESULT_OK to the caller that started this activity for a result,
                        // then closes it.
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
        }
    }
}

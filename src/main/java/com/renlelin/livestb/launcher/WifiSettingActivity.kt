/*
 * Hosts the Compose WifiSettingScreen, passing it two flags taken from the launching intent. It
 * returns RESULT_OK to the caller once the screen reports it is done.
 */
package com.renlelin.livestb.launcher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renlelin.livestb.launcher.ui.screen.wifi.WifiSettingScreen
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.LiveLog

class WifiSettingActivity : ComponentActivity() {

    val tag = "WifiSettingActivity"

    override fun onCreate(bundle: Bundle?) {

        super.onCreate(bundle)

        // The extra is inverted: if it is absent, checkConnection is true, and if the caller
        // passes true, checkConnection is false.
        val checkConnection = !intent.getBooleanExtra("DoNotCheckConnection", false)
        // Defaults to false when the extra is missing.
        val backToEndActivity = intent.getBooleanExtra("BackToEndActivity", false)

        LiveLog.debug(tag, "checkConnection = $checkConnection, backToEndActivity = $backToEndActivity")

        enableEdgeToEdge()
        setContent {

            LiveSTBLauncherTheme {

                Surface(modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)) {

                    // The trailing lambda is the screen's completion callback. Setting the result
                    // before finish lets an activity that started this one for a result receive
                    // RESULT_OK.
                    WifiSettingScreen(checkConnection, backToEndActivity) {

                        // We are done
                        LiveLog.debug(tag, "We are going to finish the activity, go back to MainActivity")
                        setResult(RESULT_OK)
                        finish()
                    }
                }
            }
        }
    }
}

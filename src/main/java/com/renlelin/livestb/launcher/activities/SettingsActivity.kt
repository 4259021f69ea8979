/*
 * Hosts the settings screen on a black full-screen box and decides where the user lands on leaving
 * it. The from_launcher extra is read once in onCreate and captured by the exit closures. When it
 * is false, leaving first looks up the installed com.renlelin.livestb package through DeviceUtil
 * and starts it, then finishes this activity. When it is true, the activity only finishes, so its
 * caller shows again. Store is initialised with the application context inside the composition,
 * before SettingScreen is composed.
 */
package com.renlelin.livestb.launcher.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.renlelin.livestb.launcher.ui.screen.setting.SettingScreen
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store

class SettingsActivity : ComponentActivity() {

    val tag: String = "SettingsActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing extra reads as false, so a plain start with no extras takes the relaunch path
        // on exit.
        val fromLauncher = intent.getBooleanExtra("from_launcher", false)

        setContent {
            BackHandler(false) {
                LiveLog.debug(tag, "[BackHandler] Finish activity and go back to caller")
                if (!fromLauncher) {
                    LiveLog.debug(tag, "Launch player on callback (onEnd) ...")
                    val pkg = DeviceUtil.getInstalledApp(applicationContext, "com.renlelin.livestb")
                    LiveLog.debug(tag, "The app is installed, launching livestb ... with $pkg")
                    if (pkg != null) {
                        DeviceUtil.launchApp(applicationContext, pkg, false)
                    }
                }

                finish()
            }

            LiveSTBLauncherTheme {
                LiveSTBLauncherTheme {
                    // This runs inside the composable content, so it runs again whenever this
                    // scope recomposes, not once per activity.
                    Store.init(applicationContext)

                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // onDiscard is the exit path: the player starts only when a package is
                        // found (a null result is skipped), and finish() runs in every case, after
                        // any launch.
                        SettingScreen(onDiscard = {
                            LiveLog.debug(tag, "Finish activity and go back to caller")
                            if (!fromLauncher) {
                                LiveLog.debug(tag, "Launch player on callback (onEnd) ...")
                                val pkg = DeviceUtil.getInstalledApp(
                                    applicationContext,
                                    "com.renlelin.livestb"
                                )
                                LiveLog.debug(
                                    tag,
                                    "The app is installed, launching livestb ... with $pkg"
                                )
                                if (pkg != null) {
                                    DeviceUtil.launchApp(applicationContext, pkg, false)
                                }
                            }

                            finish()
                        })
                    }
                }
            }
        }
    }

    /**
     * Only logs; getIntent() is not replaced here, so from_launcher keeps the value read in
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LiveLog.debug(tag, "On new intent ... $intent")
    }
}

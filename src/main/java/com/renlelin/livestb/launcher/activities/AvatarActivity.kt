/*
 * Shows the avatar picker screen and closes after the user either chooses or discards. A chosen
 * avatar is logged and passed to WizardUtil.updateAvatar before finish. Discarding only logs and
 * finishes, with no update call.
 */
package com.renlelin.livestb.launcher.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.renlelin.livestb.launcher.ui.screen.setting.SettingAvatar
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.WizardUtil

class AvatarActivity: ComponentActivity() {
    val tag = AvatarActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the Compose content draw behind the system bars.
        enableEdgeToEdge()
        setContent {
            LiveSTBLauncherTheme {
                SettingAvatar(onAvatarSelected = {
                    LiveLog.debug(tag, "Selected avatar $it")
                    WizardUtil.updateAvatar(it)
                    finish()
                }, onDiscard = {
                    LiveLog.debug(tag, "Discard avatar selection...")
                    finish()
                })
            }
        }
    }
}

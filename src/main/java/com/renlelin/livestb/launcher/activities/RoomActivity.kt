/*
 * Shows the room picker and closes on either outcome. A selected room is logged and handed to
 * WizardUtil.updateRoom before finish, while discarding closes with no logging or update.
 */
package com.renlelin.livestb.launcher.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.renlelin.livestb.launcher.ui.screen.setting.SettingRoom
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.WizardUtil

class RoomActivity: ComponentActivity() {
    val tag = RoomActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the Compose content extend behind the system bars.
        enableEdgeToEdge()
        setContent {
            LiveSTBLauncherTheme {
                // The selected room arrives as it and is passed to updateRoom before the activity
                // finishes.
                SettingRoom(onRoomSelected = {
                    LiveLog.debug(tag, "Selected room $it")
                    WizardUtil.updateRoom(it)
                    finish()
                }, onDiscard = {
                    finish()
                })
            }
        }
    }

}

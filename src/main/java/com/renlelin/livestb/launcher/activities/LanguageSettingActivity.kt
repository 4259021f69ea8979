/*
 * Shows the language settings screen and closes after either of its two callbacks. Only the second
 * callback passes its result, with the application context, to WizardUtil.updateLanguage.
 */
package com.renlelin.livestb.launcher.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.renlelin.livestb.launcher.ui.screen.setting.SettingLanguage
import com.renlelin.livestb.launcher.ui.theme.LiveSTBLauncherTheme
import com.renlelin.livestb.launcher.util.WizardUtil

class LanguageSettingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LiveSTBLauncherTheme {
                SettingLanguage(
                    {
                        // The first callback makes no language update and only closes the screen.
                        finish()
                    },
                    { result ->
                        WizardUtil.updateLanguage(applicationContext, result)
                        // finish comes after updateLanguage, so the update call is made before the
                        // activity closes.
                        finish()
                    }
                )
            }
        }
    }
}

/*
 * Shows the splash layout while it runs each command in AppConstants.STARTUP_COMMANDS through a
 * libsu root shell on the IO dispatcher, then opens MainActivity and closes itself. An exception
 * stops the remaining commands but is only logged, so MainActivity still starts.
 */
package com.renlelin.livestb.launcher

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.renlelin.livestb.launcher.util.LiveLog
import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashScreenActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.splashscreen_activity)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        CoroutineScope(Dispatchers.IO).launch {

            try {

                LiveLog.info(tag, "Setting default launcher ...")
                // Commands run one at a time in list order, each waiting for exec to return.
                for(command in AppConstants.STARTUP_COMMANDS) {

                    LiveLog.debug(tag, "Executing $command")
                    Shell.cmd(command).exec()
                }
            }
            catch(e: Exception) {
                LiveLog.error(tag, "Error setting default launcher", e)
            }

            // Reached on the IO thread after all commands finish or the first exception.
            startActivity(Intent(this@SplashScreenActivity, MainActivity::class.java))
            finish()
        }
    }

    private val tag = "SplashScreenActivity"
}

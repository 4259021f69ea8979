/*
 * Starts the app from its launcher intent and waits for SplashScreenActivity to finish. By then it
 * must have run the startup commands through Shell and started MainActivity.
 */
package com.renlelin.livestb.launcher

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.topjohnwu.superuser.Shell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {

    @Test
    fun theStartupCommandsRunThenTheLauncherOpens() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Shell.commands.clear()
        // The package manager's launch intent is used, so the manifest's launcher entry is checked
        // too.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashScreenActivity::class.java.name, launch.component?.className)
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java, launch).setup().get()

        var waited = 0
        // Up to 100 rounds: each runs the main-thread tasks due now, then sleeps 50 ms for work on
        // other threads.
        while (!activity.isFinishing && waited++ < 100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(activity.isFinishing)
        // The commands must match AppConstants.STARTUP_COMMANDS exactly, in order, with nothing
        // left over from another test.
        assertEquals(AppConstants.STARTUP_COMMANDS, Shell.commands)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}

/*
 * Starts ResetActivity and checks that its message shows at once, while no shell command is sent
 * yet. After its delay, the five reset commands reach Shell in order. Shell.commands is shared
 * between tests, so it is cleared before the activity starts.
 */
package com.renlelin.livestb.launcher

import android.content.Context
import android.os.Looper
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.util.Store
import com.topjohnwu.superuser.Shell
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class ResetActivityTest {

    @Test
    fun theMessageShowsThenTheResetCommandsGoToTheShell() {
        AndroidKeyStoreStandIn.install()
        Store.init(ApplicationProvider.getApplicationContext<Context>())
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        Shell.commands.clear()

        val activity = Robolectric.buildActivity(ResetActivity::class.java).setup().get()
        // idle() runs only the tasks due now, so the delayed reset has not run when the message is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Resetting your device ..." in texts(activity))
        assertEquals(emptyList<String>(), Shell.commands)

        // The message stays up for 2 s before the reset.
        var waited = 0
        // Up to 100 rounds of 100 ms looper time, 10 s in all, plus 50 ms of real sleep each,
        // until the first command appears.
        while (Shell.commands.isEmpty() && waited++ < 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // The order matters: uninstall, Wi-Fi off, wipe the saved Wi-Fi data, Wi-Fi on, then
        // reboot.
        assertEquals(
            listOf("pm uninstall com.renlelin.livestb", "svc wifi disable", "rm -rf /data/misc/wifi/*", "svc wifi enable", "reboot"),
            Shell.commands
        )
    }
}

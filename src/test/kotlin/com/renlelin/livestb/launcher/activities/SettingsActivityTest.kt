package com.renlelin.livestb.launcher.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.Display
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.WifiSettingActivity
import com.renlelin.livestb.launcher.data.entitiy.DeviceSettings
import com.renlelin.livestb.launcher.data.entitiy.InstalledApp
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.texts
import com.renlelin.livestb.launcher.util.Store
import com.topjohnwu.superuser.Shell
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Activities a test started. Destroyed after it, so no Compose work of theirs (a dispatch of
 * AndroidUiDispatcher, shared by the thread) is left pending when Robolectric clears the looper.
 */
private val started = mutableListOf<ActivityController<out Activity>>()

/**
 * Sets up the activity and records it, so destroyStarted can take it down after the test.
 */
fun <T : Activity> startActivity(controller: ActivityController<T>): T = controller.setup().also { started += it }.get()

fun destroyStarted() {
    started.forEach { it.pause().stop().destroy() }
    started.clear()
    // Runs what destroying queued before Robolectric clears the looper.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Presses a key of the remote (down, then up) on the activity and lets the main looper run. */
fun Activity.press(keyCode: Int) {
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    // idle() runs only tasks that are already due and does not move the clock.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The state the wizard leaves: every choice made, stage COMPLETED. */
fun storeCompletedWizard(context: Context) {
    AndroidKeyStoreStandIn.install()
    Store.init(context)
    // Takes the first entry of each list and marks stage COMPLETED.
    val wizard = WizardData(AppConstants.languages[0], avatar = AppConstants.avatarNames[0], room = AppConstants.rooms[0], stage = WizardStage.COMPLETED)
    Store.save(Store.Key.WIZARD_DATA, Gson().toJson(wizard))
}

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The component that Back from the settings relaunches.
     */
    private val player = ComponentName("com.renlelin.livestb", "com.renlelin.livestb.MainActivity")

    @Before
    fun setUp() {
        storeCompletedWizard(context)
        Shell.commands.clear()
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        // The player app is installed on the box and known to the launcher's device settings.
        val app = InstalledApp("1", "LiveSTB", "1.0", "", player.packageName, 0L, 0L)
        // Device settings key installed apps by package name.
        Store.save(Store.Key.DEVICE_SETTINGS, Gson().toJson(DeviceSettings(hashMapOf(player.packageName to app), 0L)))
        shadowOf(context.packageManager).addActivityIfNotPresent(player)
        // With a MAIN/LAUNCHER filter, the package manager can resolve a launch intent for the
        // player's package.
        shadowOf(context.packageManager).addIntentFilterForActivity(player,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @After
    fun tearDown() = destroyStarted()

    private fun start(intent: Intent): Activity {
        val activity = startActivity(Robolectric.buildActivity(SettingsActivity::class.java, intent))
        // A frame lays out the menu's rows, so the first row can take focus.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    @Test
    fun menuRowsOpenTheirScreensAndBackRelaunchesThePlayer() {
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("HomeNet") }
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        // The player app opens the settings by an explicit intent, with no extras.
        val activity = start(Intent().setComponent(ComponentName(context, SettingsActivity::class.java)))
        // The Wi-Fi row shows the network's name without the quotes WifiInfo gives it.
        assertTrue(texts(activity).toString(), "HomeNet" in texts(activity))
        val application = shadowOf(activity.application)
        val opened = listOf(LanguageSettingActivity::class.java, WifiSettingActivity::class.java,
            RoomActivity::class.java, null, AvatarActivity::class.java)
        opened.forEachIndexed { row, screen ->
            if (row > 0) activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
            activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
            // nextStartedActivity takes the intent off the queue, so each row sees only what it
            // started.
            assertEquals("row $row", screen?.name, application.nextStartedActivity?.component?.className)
        }
        // The 24-hour row switched the box's clock format through the root shell.
        assertEquals(listOf("settings get system time_12_24", "settings put system time_12_24 '24'"), Shell.commands)

        activity.press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        // After Back, the started activity is in the player's package.
        assertEquals(player.packageName, application.nextStartedActivity.component?.packageName)
    }

    @Test
    fun backFromTheLauncherOnlyCloses() {
        // MENU opens the settings on a fresh box too, before the wizard stored anything.
        Store.remove(Store.Key.WIZARD_DATA)
        // The "from_launcher" extra makes Back only close, with no relaunch.
        val intent = Intent(context, SettingsActivity::class.java).putExtra("from_launcher", true)
        val activity = start(intent)
        // Four steps down reach the avatar row, which is present even with no wizard data stored.
        repeat(4) { activity.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertTrue(texts(activity).toString(), context.getString(R.string.setting_avatar) in texts(activity))
        activity.press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }
}

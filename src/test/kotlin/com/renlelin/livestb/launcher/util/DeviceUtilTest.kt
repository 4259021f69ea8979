/*
 * Robolectric tests of the reset and wizard helpers. Each test starts with the keystore provider
 * installed, Store initialised on the application context, the recorded Shell commands emptied and
 * an HDR-capable default display. It then drives DeviceUtil or WizardUtil and checks what Store
 * holds afterwards and which root commands reached Shell, in order.
 */
package com.renlelin.livestb.launcher.util

import android.content.Context
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import com.renlelin.livestb.launcher.AppConstants
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.google.gson.Gson
import com.topjohnwu.superuser.Shell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class DeviceUtilTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        // The provider is registered before Store.init, because Store.init asks the
        // AndroidKeyStore provider for the key it generates.
        AndroidKeyStoreStandIn.install()
        Store.init(context)
        // Shell.commands is a static list that lives across tests, so it is emptied here;
        // otherwise the exact-list check in the reset test would also see earlier tests' commands.
        Shell.commands.clear()
        // The host's display reports no HDR capabilities, which a box's display always has.
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10)
    }

    @Test
    fun resetClearsTheStoresAndGivesTheShellItsCommands() {
        Store.save(Store.Key.WIZARD_DATA, Gson().toJson(WizardData(stage = WizardStage.COMPLETED)))
        Store.save(Store.Key.WHITE_LABEL, "{}")
        // markNoReset makes canReset false, so the true after reset shows that reset also clears
        // this mark.
        DeviceUtil.markNoReset()
        assertFalse(DeviceUtil.canReset())

        DeviceUtil.reset(context)

        assertFalse(WizardUtil.isCompleted(context))
        assertNull(Store.load(Store.Key.WHITE_LABEL))
        assertTrue(DeviceUtil.canReset())
        // The list is compared element by element, so the order counts: uninstall the package,
        // turn Wi-Fi off, empty /data/misc/wifi, turn it back on, and reboot last.
        assertEquals(
            listOf("pm uninstall com.renlelin.livestb", "svc wifi disable", "rm -rf /data/misc/wifi/*", "svc wifi enable", "reboot"),
            Shell.commands
        )
    }

    @Test
    fun wizardChoicesAreStoredAndTheLanguageGoesToTheSystem() {
        // Completion is read from the stored wizard data, so it is false before anything is saved.
        assertFalse(WizardUtil.isCompleted(context))
        Store.save(Store.Key.WIZARD_DATA, Gson().toJson(WizardData(stage = WizardStage.COMPLETED)))
        // Indexes 1 and 2 need at least two rooms and three avatar names in AppConstants.
        WizardUtil.updateRoom(AppConstants.rooms[1])
        WizardUtil.updateAvatar(AppConstants.avatarNames[2])
        val language = AppConstants.languages.last()
        WizardUtil.updateLanguage(context, language)

        val data = WizardData.load()
        assertEquals(AppConstants.rooms[1], data.room)
        assertEquals(AppConstants.avatarNames[2], data.avatar)
        assertEquals(language, data.language)
        // This is still true after the three updates, so they must keep the COMPLETED stage saved
        // above.
        assertTrue(WizardUtil.isCompleted(context))
        // Only the last command is checked, and only its ending, which must carry the language key
        // as a string value.
        assertTrue(Shell.commands.last().endsWith("value:s:${language.key}"))
    }
}

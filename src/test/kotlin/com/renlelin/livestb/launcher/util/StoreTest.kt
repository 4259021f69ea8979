/*
 * Robolectric tests of Store on the in-memory keystore provider. They cover raw save, load, copy
 * and remove by string key, and Store.reset clearing the white label and the per-package firmware
 * records. They also cover ActivationUtil deciding activation from the stored account's expiry.
 */
package com.renlelin.livestb.launcher.util

import androidx.test.core.app.ApplicationProvider
import com.renlelin.livestb.launcher.data.entitiy.subscription.Account
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        Store.init(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun savedValuesComeBackThroughTheEncryptedStore() {
        Store.save("KEY_X", "value")
        assertEquals("value", Store.load("KEY_X"))
        Store.copy("KEY_X", "KEY_Y")
        assertEquals("value", Store.load("KEY_Y"))
        Store.remove("KEY_X")
        assertNull(Store.load("KEY_X"))
    }

    @Test
    fun resetClearsThePlayersFirmwareRecordsAndWhiteLabel() {
        Store.save(Store.Key.WHITE_LABEL, "{}")
        // Firmware records are keyed per package through toFirmwareKey, so reset has to clear
        // these derived keys as well as the fixed ones.
        Store.save(Store.toFirmwareKey(Store.Key.LATEST_FIRMWARE_INFO, "com.renlelin.livestb"), "{}")
        Store.increaseInstallError("com.renlelin.livestb")
        Store.increaseInstallError("com.renlelin.livestb")
        // Two increases on a package with no record give the text "2", so a missing counter counts
        // as 0 and the count is stored as a string.
        assertEquals("2", Store.load(Store.toFirmwareKey(Store.Key.INSTALL_ERROR, "com.renlelin.livestb")))
        Store.reset()
        assertNull(Store.load(Store.Key.WHITE_LABEL))
        assertNull(Store.load(Store.toFirmwareKey(Store.Key.LATEST_FIRMWARE_INFO, "com.renlelin.livestb")))
        assertNull(Store.load(Store.toFirmwareKey(Store.Key.INSTALL_ERROR, "com.renlelin.livestb")))
    }

    @Test
    fun activationHoldsOnlyWhileTheAccountHasNotExpired() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // With no account stored yet, the box reads as not activated.
        assertFalse(ActivationUtil.isActivated(context))
        val day = 24 * 60 * 60 * 1000L
        // The fourth Account argument acts as an expiry in epoch milliseconds: one day ahead
        // activates, and one day behind (below) does not.
        Store.save(Store.Key.ACCOUNT, Gson().toJson(Account(0, null, "c1", System.currentTimeMillis() + day, null)))
        assertTrue(ActivationUtil.isActivated(context))
        Store.save(Store.Key.ACCOUNT, Gson().toJson(Account(0, null, "c1", System.currentTimeMillis() - day, null)))
        assertFalse(ActivationUtil.isActivated(context))
    }
}

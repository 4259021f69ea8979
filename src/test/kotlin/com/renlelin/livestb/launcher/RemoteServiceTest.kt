/*
 * Binds RemoteService as the player app would and reads the data saved in Store back through
 * IRemoteService. First the Store keys are filled directly by their string names. The service is
 * then handed a RemoteServiceDelegate, which is initialised with the context before the bind. Each
 * remote call's JSON is compared with what was saved.
 */
package com.renlelin.livestb.launcher

import android.content.Context
import android.content.Intent
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.renlelin.livestb.launcher.data.StreamRepository
import com.renlelin.livestb.launcher.data.entitiy.Stream
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.service.RemoteServiceDelegate
import com.renlelin.livestb.launcher.util.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class RemoteServiceTest {

    @Test
    fun thePlayerAppReadsTheStoredDataAndSavesItsFavorites() {
        // The key store is installed before Store.init, matching the order the other activity
        // tests use.
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        Store.init(context)
        // The box's display reports its HDR capabilities; Robolectric's reports none unless told.
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 500f, 500f, 0f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        val channels = listOf(
            Stream("News-1", "http://img/1.png", "News", null, null, "http://live/1", 1, 1),
            Stream("Sport-2", "http://img/2.png", "Sport", null, null, "http://live/2", 1, 2),
        )
        val whiteLabel = WhiteLabel("Brand", 3, "", "", "", "", null, null, emptyList())
        Store.save("KEY_CHANNELS", Gson().toJson(channels))
        Store.save("KEY_WHITE_LABEL", Gson().toJson(whiteLabel))
        Store.save("KEY_WIZARD_DATA", Gson().toJson(WizardData(avatar = "avatar_2", room = "kitchen")))

        // The launcher hands the service its delegate once bound (MainActivity); the player app
        // then binds with the action and talks through IRemoteService.
        val intent = Intent("LiveSTBRemoteService").setPackage(context.packageName)
        val service = Robolectric.buildService(RemoteService::class.java, intent).create().get()
        // The delegate must be set before onBind. Its init(context) runs first, as the launcher
        // would do once bound.
        service.setDelegate(RemoteServiceDelegate(StreamRepository.instance, CoroutineScope(Dispatchers.IO)).apply { init(context) })
        // asInterface on the service's own binder gives the calls as IRemoteService defines them.
        val remote = IRemoteService.Stub.asInterface(service.onBind(intent))

        assertEquals(Gson().toJson(channels), remote.loadChannels())
        assertEquals(Gson().toJson(whiteLabel), remote.loadWhiteLabel())
        assertEquals(Gson().toJson(whiteLabel), remote.loadConfiguration())
        // The wizard data saved as "avatar_2" and "kitchen" comes back as the numbers 1 and 3.
        assertEquals("""{"avatar":1,"room":3}""", remote.loadUserSetting())
        // The client info's "uid" is the baptize id kept in Store.
        assertEquals(Store.load("KEY_BAPTIZE_ID"), Gson().fromJson(remote.loadClientInfo(), Map::class.java)["uid"])
        assertEquals("XX", remote.loadCurrentCountry())
        // No socket server is reached here, so the remote reports it is not connected.
        assertFalse(remote.isSocketConnected)

        remote.saveFavorites(Gson().toJson(channels.drop(1)))
        assertEquals(Gson().toJson(channels.drop(1)), remote.loadFavorites())
        // Favorites saved through the remote land in Store under KEY_FAVORITES as the same JSON.
        assertEquals(Gson().toJson(channels.drop(1)), Store.load("KEY_FAVORITES"))
    }
}

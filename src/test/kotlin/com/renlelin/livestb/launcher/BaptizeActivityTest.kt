/*
 * Robolectric tests of BaptizeActivity, with the activation server pointed at a local BoxServer
 * and NetworkUtil's internet probe pointed at a local port. When something listens on the probe's
 * port, the box gets a baptize code and the activity finishes. When nothing listens there, the
 * waiting-for-internet text stays up and no code is stored. The probe is shared state that
 * outlives a test, so it is saved when the test is built and restored in tearDown.
 */
package com.renlelin.livestb.launcher

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import com.renlelin.livestb.launcher.data.entitiy.DeviceInfo
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.host.BoxServer
import com.renlelin.livestb.launcher.socketio.SocketServers
import com.renlelin.livestb.launcher.util.BaptizeUtil
import com.renlelin.livestb.launcher.util.NetworkUtil
import com.renlelin.livestb.launcher.util.Store
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class BaptizeActivityTest {

    private val controller: ActivityController<BaptizeActivity> = Robolectric.buildActivity(BaptizeActivity::class.java)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Holds the original probe, so tearDown can put it back for later tests.
     */
    private val probe = NetworkUtil.internetProbe
    private val server = BoxServer.start()
    /**
     * Port 0 lets the system pick a free port. This socket stays open as the listener the online
     * test's probe reaches.
     */
    private val internet = ServerSocket(0)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        Store.init(context)
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        SocketServers.instance.changeActivationServer(server.url)
    }

    @After
    fun tearDown() {
        // The screen leaves as Android ends it, so none of its work runs on into the next test.
        controller.pause().stop().destroy()
        settle()
        // The probe is restored and the listening socket closed before the server stops.
        NetworkUtil.internetProbe = probe
        internet.close()
        server.stop()
    }

    @Test
    fun onlineTheBoxIsBaptizedByTheServerAndTheActivityFinishes() {
        // The probe targets the open socket, so it succeeds and the box counts as online.
        NetworkUtil.internetProbe = Pair("127.0.0.1", internet.localPort)
        // The data directory reports 100 blocks; at 4096 bytes a block, that is the 409,600 bytes
        // asserted below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10)
        val activity = start()
        poll(activity) { activity.isFinishing }
        // Baptized means a non-empty code is now held in Store.
        assertTrue(BaptizeUtil.isBaptized(context))
        // The box's info shown to the server gives the size of its data storage.
        assertEquals(100 * 4096L, Store.load("KEY_DEVICE_INFO", DeviceInfo::class.java)!!.internalStorage)
    }

    @Test
    fun offlineItWaitsForTheInternet() {
        // The port comes from a socket closed straight away, so nothing listens there and the
        // probe fails.
        NetworkUtil.internetProbe = Pair("127.0.0.1", ServerSocket(0).use { it.localPort })
        val activity = start()
        // Offline, the screen is expected to show the waiting text instead of finishing.
        poll(activity) { context.getString(R.string.looking_for_internet_connection) in texts(activity) }
        assertFalse(activity.isFinishing)
        // The server was never reached, so no code may be stored.
        assertFalse(BaptizeUtil.isBaptized(context))
    }

    private fun start(): Activity {
        val activity = controller.setup().get()
        settle()
        // The box's network is up: Android tells each observer of the default network once it has
        // registered (on the IO dispatcher here), which Robolectric leaves to the test.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The test waits until a network callback is registered, because availability reported any
        // earlier would reach no one.
        poll(activity) { shadowOf(connectivityManager).networkCallbacks.isNotEmpty() }
        // Every registered callback is told that the active network is available.
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(connectivityManager.activeNetwork!!) }
        return activity
    }
}

/*
 * Starts a local BoxServer, points the activation server at it, and connects a
 * BaptizeSocketClient. The code the client reports through its callback must be the code stored
 * under BaptizeUtil.KEY_BAPTIZE_CODE, and the box must then count as baptized.
 */
package com.renlelin.livestb.launcher.socketio

import android.content.Context
import android.view.Display
import androidx.test.core.app.ApplicationProvider
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.host.BoxServer
import com.renlelin.livestb.launcher.util.BaptizeUtil
import com.renlelin.livestb.launcher.util.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BaptizeSocketClientTest {

    @Test
    fun theCodeTheServerGivesIsStored() {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        Store.init(context)
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 500f, 500f, 0f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        val server = BoxServer.start()
        SocketServers.instance.changeActivationServer(server.url)
        // The callback runs off the test thread, and the queue hands its code over.
        val codes = LinkedBlockingQueue<String>()
        val client = BaptizeSocketClient(context, {}, { codes.add(it) })
        try {
            client.connect()
            // poll gives null after 20 seconds with no code, and the assertions then fail instead
            // of hanging.
            val code = codes.poll(20, TimeUnit.SECONDS)
            assertTrue(BaptizeUtil.isBaptized(context))
            assertEquals(code, Store.load(BaptizeUtil.KEY_BAPTIZE_CODE))
        } finally {
            client.disconnect()
            server.stop()
        }
    }
}

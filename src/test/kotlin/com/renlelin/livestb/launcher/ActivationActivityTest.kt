/*
 * Robolectric tests of ActivationActivity against a local BoxServer. Each test stores a baptize
 * code and an Account, starts the activity, then polls until the screen reacts. One test checks
 * that an expired account keeps the screen up with the server's refusal, the code and the end
 * date. The other checks that a live account finishes the screen with RESULT_OK. Each test
 * instance builds its own controller and server, and tearDown ends the activity before stopping
 * the server.
 */
package com.renlelin.livestb.launcher

import android.app.Activity
import android.content.Context
import android.view.Display
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.renlelin.livestb.launcher.data.entitiy.subscription.Account
import com.renlelin.livestb.launcher.activities.press
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.host.BoxServer
import com.renlelin.livestb.launcher.socketio.SocketServers
import com.renlelin.livestb.launcher.util.BaptizeUtil
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.Store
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

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {

    /**
     * Built here but only driven through its lifecycle in start.
     */
    private val controller: ActivityController<ActivationActivity> = Robolectric.buildActivity(ActivationActivity::class.java)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = BoxServer.start()
    /**
     * One day in milliseconds, 86,400,000, used to set an expiry one day before or after now.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        Store.init(context)
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        // The activation server points at the local BoxServer, so the activity's socket connects
        // to it.
        SocketServers.instance.changeActivationServer(server.url)
        // A baptize code is stored up front, so the screen is expected to show 123456.
        Store.save(BaptizeUtil.KEY_BAPTIZE_CODE, "123456")
    }

    @After
    fun tearDown() {
        // The screen leaves as Android ends it, so none of its work runs on into the next test.
        controller.pause().stop().destroy()
        settle()
        server.stop()
    }

    @Test
    fun anExpiredAccountKeepsTheScreenOpenWithTheServersRefusal() {
        // The expiry is one day in the past, so isActivated is false and the screen must stay
        // open.
        val ended = Account(0, null, "c1", System.currentTimeMillis() - day, null)
        Store.save(Store.Key.ACCOUNT, Gson().toJson(ended))
        val activity = start()
        // The refusal is the text awaited; the code and the end date are checked only once it
        // shows.
        poll(activity) { "This box has no licence" in texts(activity) }
        val texts = texts(activity)
        assertTrue("texts were $texts", texts.containsAll(listOf(
            context.getString(R.string.label_activation_code, "123456"),
            context.getString(R.string.label_subscription_ended, ended.toDateString()))))
        // The refusal alone must not close the screen.
        assertFalse(activity.isFinishing)
        // On a box that cannot be reset, Back still leaves the screen.
        DeviceUtil.markNoReset()
        activity.press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anAccountThatHasNotExpiredFinishesTheScreen() {
        // The expiry is one day ahead, so the stored account counts as active from the start.
        Store.save(Store.Key.ACCOUNT, Gson().toJson(Account(0, null, "c1", System.currentTimeMillis() + day, null)))
        val activity = start()
        poll(activity) { activity.isFinishing }
        // Finishing alone is not enough: the activity's result must also be RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    private fun start(): Activity {
        // setup() takes the activity through create, start and resume and makes it visible.
        val activity = controller.setup().get()
        settle()
        return activity
    }
}

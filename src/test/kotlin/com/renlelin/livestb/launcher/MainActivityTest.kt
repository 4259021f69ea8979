/*
 * Drives MainActivity under Robolectric through the checks it makes on each resume: a baptize
 * code, then activation, then a valid account, then a completed wizard, then internet reach. Each
 * check that fails opens its own screen. The tests also cover its keys, an instance that is not
 * the task root, and a home fed by a local BoxServer. Store and NetworkUtil.internetProbe are
 * shared by the whole process, so setUp points the probe at an open local socket and tearDown
 * restores it. start() keeps the controller so tearDown can end it. nextStarted() takes each
 * started activity from the shadow application, one per call.
 */
package com.renlelin.livestb.launcher

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.Display
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.renlelin.livestb.launcher.activities.SettingsActivity
import com.renlelin.livestb.launcher.data.entitiy.DeviceInfo
import com.renlelin.livestb.launcher.data.entitiy.Firmware
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.data.entitiy.subscription.Account
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.host.BoxServer
import com.renlelin.livestb.launcher.process.FirmwareUpdateProcessor
import com.renlelin.livestb.launcher.socketio.SocketServers
import com.renlelin.livestb.launcher.util.BaptizeUtil
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.NetworkUtil
import com.renlelin.livestb.launcher.util.Store
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The probe is a process-wide value; it is kept here so tearDown can put it back, or later
     * test classes would dial this test's port.
     */
    private val probe = NetworkUtil.internetProbe
    /**
     * Port 0 binds any free port, and the socket stays open until tearDown, so a probe to it
     * connects and the box reads as online.
     */
    private val internet = ServerSocket(0)
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Added to now it gives an account
     * still valid; subtracted, an expired one.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * This is the controller last returned by start(). It is null when a test builds its activity
     * itself, and tearDown then skips it.
     */
    private var started: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // Every test saves or removes Store keys, so Store is set up against the application
        // context before any activity reads it.
        Store.init(app)
        shadowOf(ShadowDisplay.getDefaultDisplay())
            .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f, Display.HdrCapabilities.HDR_TYPE_HDR10)
        // MainActivity binds RemoteService on resume, as Android lets it.
        val bind = Intent("LiveSTBRemoteService").setPackage(app.packageName)
        // Any bindService with this intent is answered with the binder of a freshly created
        // RemoteService, so the bind on resume connects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, RemoteService::class.java),
            Robolectric.buildService(RemoteService::class.java, bind).create().get().onBind(bind))
        // The default is online: the probe dials the listening socket held by `internet`.
        NetworkUtil.internetProbe = Pair("127.0.0.1", internet.localPort)
    }

    @After
    fun tearDown() {
        // Work the screens left running ends here, not in the next test.
        started?.pause()?.stop()?.destroy()
        // Twenty rounds of 100 ms looper time plus 50 ms real sleep let delayed main-thread work
        // and other threads' work finish before the probe is restored.
        repeat(20) { settle(); Thread.sleep(50) }
        NetworkUtil.internetProbe = probe
        internet.close()
    }

    @Test
    fun eachCheckThatFailsOpensItsScreenAgainOnResume() {
        // With an empty Store, the baptize check is the first to fail.
        val main = start()
        assertEquals(BaptizeActivity::class.java.name, nextStarted())

        Store.save(BaptizeUtil.KEY_BAPTIZE_CODE, "123456")
        main.pause().resume()
        assertEquals(ActivationActivity::class.java.name, nextStarted())
        // Back out of the activation screen, still not activated: it opens again.
        main.pause().resume()
        assertEquals(ActivationActivity::class.java.name, nextStarted())

        // The expiry is one day ahead of now, so the account check passes and the wizard check is
        // reached.
        Store.save(Store.Key.ACCOUNT, Gson().toJson(Account(0, null, "c1", System.currentTimeMillis() + day, null)))
        main.pause().resume()
        assertEquals(WizardActivity::class.java.name, nextStarted())

        Store.save(Store.Key.WIZARD_DATA, Gson().toJson(WizardData(stage = WizardStage.COMPLETED)))
        // The port is closed as soon as it is taken, so nothing listens there. The probe fails and
        // Wi-Fi settings open.
        NetworkUtil.internetProbe = Pair("127.0.0.1", ServerSocket(0).use { it.localPort })
        main.pause().resume()
        assertEquals(WifiSettingActivity::class.java.name, nextStarted())
    }

    @Test
    fun anInstanceThatIsNotTheTaskRootFinishesAndIsDestroyedWithoutUnbinding() {
        // As Android: unbinding a connection that was never bound throws.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
        // The activity is built but not created, so the task-root flag is in place before onCreate
        // reads it.
        val second = Robolectric.buildActivity(MainActivity::class.java)
        shadowOf(second.get()).setIsTaskRoot(false)
        assertTrue(second.create().get().isFinishing)
        // Destroying must not unbind the connection it never bound; with the throwing flag set,
        // such an unbind would fail here.
        second.destroy()
    }

    @Test
    fun menuOpensSettingsAndAHeldVolumeUpOpensResetOnlyWhileAResetIsAllowed() {
        val activity = start().get()
        // The first check's launch is drained, so the asserts below see only what the keys start.
        nextStarted()
        shadowOf(app).clearNextStartedActivities()

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Key 133 opens it once a press too.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 133))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 133))
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Null shows the down/up pair of key 133 started Settings once, not twice.
        assertNull(shadowOf(app).nextStartedActivity)

        // Held: the first press, then the key's repeats; the first repeat past 5 s opens the reset.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // This is a real sleep, not looper time, so the next down event of the held key comes more
        // than 5 s after the first press.
        Thread.sleep(5000)
        DeviceUtil.markNoReset()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertNull(shadowOf(app).nextStartedActivity)
        // Removing this key lifts the block set by markNoReset, so the next repeat, still past 5
        // s, opens ResetActivity.
        Store.remove("KEY_CANNOT_RESET")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(ResetActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anActivatedBoxShowsTheHomeFromTheServerAndBackLaunchesThePlayer() {
        // All the resume checks are met up front, so MainActivity stays on its home.
        Store.save(BaptizeUtil.KEY_BAPTIZE_CODE, "123456")
        Store.save(Store.Key.ACCOUNT, Gson().toJson(Account(0, null, "c1", System.currentTimeMillis() + day, null)))
        Store.save(Store.Key.WIZARD_DATA, Gson().toJson(WizardData(stage = WizardStage.COMPLETED)))
        val player = ComponentName("com.renlelin.livestb", "com.renlelin.livestb.PlayerActivity")
        // The player is registered as a launcher activity of another package, so it can be
        // resolved and started.
        shadowOf(app.packageManager).addActivityIfNotPresent(player)
        shadowOf(app.packageManager).addIntentFilterForActivity(player,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val server = BoxServer.start()
        // The box's info is read first (as at baptize), then the player is installed by a firmware.
        DeviceInfo.get(app)
        val firmware = Firmware(player.packageName, "Player", "1.0", server.serveFile("player.apk", "apk".toByteArray()),
            "", null, "", player.packageName, schedule = null)
        // The served file is downloaded, then installed; install() must report true.
        runBlocking { FirmwareUpdateProcessor(app, firmware).run { download(); assertTrue(install()) } }
        SocketServers.instance.changeActivationServer(server.url)
        SocketServers.instance.changeUpdateServer(server.url)
        // The white label pushed with version 2 carries the name the home is polled for.
        server.sendWhiteLabel(Gson().toJson(WhiteLabel("Brand TV", 2, "", "Call 555", "", "", null, null, emptyList())))

        try {
            val main = start()
            // Up to 600 rounds, each 100 ms of looper time and 50 ms of real time.
            poll(main.get(), 600) { "Brand TV" in texts(main.get()) }
            // Once the home shows, the player is launched. nextStarted() reports it by package,
            // since it belongs to another app.
            assertEquals(player.packageName, nextStarted())
            // A logo that is no image draws nothing; one pushed after it, as a data URI, is drawn.
            server.sendWhiteLabel(Gson().toJson(WhiteLabel("Brand TV", 3, "", "Call 555", "", "", null, "YWJj", emptyList())))
            // This gives the version 3 push time to be applied before version 4 arrives.
            repeat(20) { settle(); Thread.sleep(50) }
            server.sendWhiteLabel(Gson().toJson(WhiteLabel("Brand TV", 4, "", "Call 555", "", "", null, "data:image/jpeg;base64,$logo", emptyList())))
            poll(main.get(), 600) {
                all(viewRoot(main.get()).semanticsOwner.unmergedRootSemanticsNode)
                    .any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Description of the image") }
            }

            main.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            main.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            // Back, as a down/up pair, launches the player again.
            assertEquals(player.packageName, nextStarted())

            // The subscription stays checked on every resume at the home.
            main.pause().resume()
            // A resume with a valid account stays on the home: settle() lets it run without
            // asserting a start.
            settle()
            Store.save(Store.Key.ACCOUNT, Gson().toJson(Account(0, null, "c1", System.currentTimeMillis() - day, null)))
            main.pause().resume()
            // With the account expired a day ago, the next resume reopens activation.
            assertEquals(ActivationActivity::class.java.name, nextStarted())
        } finally {
            // The server is stopped even when an assert above fails.
            server.stop()
        }
    }

    /** A 1x1 PNG, Base64. */
    private val logo = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

    /**
     * setup() runs create, start, resume and visible.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started = it }

    /** The next activity started, by class (or by package for another app's). */
    private fun nextStarted(): String? {
        // This gives up to 600 × (100 ms looper + 50 ms sleep), about 30 s of real time.
        repeat(600) {
            settle()
            shadowOf(app).nextStartedActivity?.let {
                // An activity of this app is named by class; any other by its package, as for the
                // player.
                return if (it.component?.packageName == app.packageName) it.component?.className else it.component?.packageName
            }
            Thread.sleep(50)
        }
        // After all tries, null is returned, and the caller's assertEquals fails showing null.
        return null
    }
}

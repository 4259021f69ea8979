package com.renlelin.livestb.launcher

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.renlelin.livestb.launcher.data.entitiy.DeviceSettings
import com.renlelin.livestb.launcher.data.entitiy.WizardData
import com.renlelin.livestb.launcher.data.entitiy.WizardStage
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.util.DeviceUtil
import com.renlelin.livestb.launcher.util.NetworkUtil
import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson
import com.topjohnwu.superuser.Shell
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WizardActivityTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * The probe target from before the test, put back in tearDown because NetworkUtil's probe
     * outlives the test.
     */
    private val given = NetworkUtil.internetProbe
    /**
     * A listener on a free local port. The probe reaching it counts as online. It is closed in
     * tearDown.
     */
    private val internet = ServerSocket(0)
    private lateinit var controller: ActivityController<WizardActivity>
    private lateinit var activity: WizardActivity

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        Store.init(context)
        // Emptied so that Shell.commands.last() sees only this test's commands.
        Shell.commands.clear()
        // Frames come only as the clock is moved on, as on a box, not at each request.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        shadowOf(wifiManager).setScanResults(listOf(
            ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2412),
            ShadowScanResult.newInstance("Office", "00:11:22:33:44:66", "[WPA2-PSK]", -60, 2437)
        ))
        // The wizard must start without internet, so that the Wi-Fi step is shown.
        goOffline()
    }

    @After
    fun tearDown() {
        // Compose's shared main dispatcher must not be left with work queued for the next test.
        controller.pause().stop().destroy()
        // Lets the work queued while destroying run out before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        NetworkUtil.internetProbe = given
        internet.close()
    }

    @Test
    fun wizardGoesFromTheClipThroughWifiAvatarAndRoomToCompleted() {
        start()
        // The clip cannot be played on this host, so its player lets the wizard go on at once.
        waitFor("English (United States)")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor("Español (España)")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(Shell.commands.last().endsWith("value:s:es-ES"))

        // No internet: the Wi-Fi step, its list from the scan
        reach("Home")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("Enter the password for Office")

        // The box joins the network and gets its address.
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Office") })
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0201A8C0; gateway = 0x0101A8C0 })
        goOnline()
        // Looked up afresh on each use, since setting the text recomposes the field and an earlier
        // node may be out of date.
        val field = { node { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Enter password") } }
        field().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("secret"))
        // The recomposition carrying "secret" has to land before the IME action submits the field.
        idle()
        field().config[SemanticsActions.OnImeAction].action!!.invoke()

        reach(context.getString(R.string.label_choose_avatar))
        // The wizard must have added exactly one network.
        val added = wifiManager.configuredNetworks.single()
        // SSID and key are stored wrapped in double quotes.
        assertEquals("\"Office\"" to "\"secret\"", added.SSID to added.preSharedKey)
        // The remote's centre key picks the avatar and the room.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)

        reach(context.getString(R.string.label_choose_room))
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = WizardData.load()
        assertEquals(WizardStage.COMPLETED, data.stage)
        // One step right from the first entry picks the second avatar and the second room.
        assertEquals(listOf("es-ES", "Office", "avatar_2", "bedroom"), listOf(data.language?.key, data.ssid, data.avatar, data.room))
        val settings = Gson().fromJson(Store.load("KEY_DEVICE_SETTINGS"), DeviceSettings::class.java)
        assertEquals("Office" to "es-ES", settings.wifi to settings.language)
    }

    @Test
    fun missingNetworkSendsTheWizardBackToTheWifiStep() {
        // A box that cannot be reset still takes the remote's keys.
        DeviceUtil.markNoReset()
        goOnline()
        start()
        waitFor("English (United States)")
        key(KeyEvent.KEYCODE_ENTER)
        assertTrue(Shell.commands.last().endsWith("value:s:${AppConstants.languages[0].key}"))
        // With internet the Wi-Fi step is passed over, also when Back steps back from the avatars
        // (the first Back only moves focus out of the grid, as in the settings' room screen).
        reach(context.getString(R.string.label_choose_avatar))
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_BACK)
        reach(context.getString(R.string.label_choose_avatar))
        key(KeyEvent.KEYCODE_ENTER)
        reach(context.getString(R.string.label_choose_room))

        // One network is lost while another still reaches the internet: the wizard stays.
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onLost(connectivityManager.activeNetwork!!) }
        reach(context.getString(R.string.label_choose_room))
        assertEquals(WizardStage.ROOM, WizardData.load().stage)

        goOffline()
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onLost(connectivityManager.activeNetwork!!) }
        waitFor("Home")
        assertEquals(WizardStage.WIFI_SSID, WizardData.load().stage)
    }

    private fun start() {
        controller = Robolectric.buildActivity(WizardActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    private fun goOnline() = setInternet(true)

    private fun goOffline() = setInternet(false)

    // The probe dials this machine: the listener for online, a closed port for offline.
    private fun setInternet(online: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
        // The offline port is taken from a socket that is closed at once, so connecting to it
        // fails.
        val port = if (online) internet.localPort else ServerSocket(0).use { it.localPort }
        NetworkUtil.internetProbe = Pair("127.0.0.1", port)
    }

    private fun key(code: Int) {
        // A remote sends down, then up. Screens may act on either one.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    // The screens' own delays run on real time and the network checks on IO threads.
    private fun waitUntil(done: () -> Boolean) {
        // Gives up after 15 seconds, and the failure lists what the screen shows.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out; screen shows ${texts()}", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle()
        }
    }

    private fun waitFor(text: String) = waitUntil { text in texts() }

    // The Wi-Fi, avatar and room screens take keys only a second after they show.
    private fun reach(text: String) {
        waitFor(text)
        val end = System.currentTimeMillis() + 1500
        // 1.5 seconds covers the one-second key pause with half a second to spare.
        waitUntil { System.currentTimeMillis() > end }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun idle() {
        // Frames are paused, so each 16 ms step gives one frame. Measuring and laying out
        // afterwards keeps the semantics tree current.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            root().measureAndLayoutForTest()
        }
    }

    private fun root(): ViewRootForTest = findComposeView(activity.window.decorView)!!.getChildAt(0) as ViewRootForTest

    /**
     * The unmerged tree, so every text node is visited on its own.
     */
    private fun nodes(node: SemanticsNode = root().semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    private fun node(match: (SemanticsNode) -> Boolean) = nodes().first(match)

    private fun texts(): List<String> =
        nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
}

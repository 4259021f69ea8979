package com.renlelin.livestb.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.renlelin.livestb.launcher.util.NetworkUtil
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
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class WifiSettingActivityTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val probe = NetworkUtil.internetProbe
    private val started = mutableListOf<Activity>()

    @Before
    fun setUp() {
        // The probe points at a port of this machine that nothing listens on: no internet.
        NetworkUtil.internetProbe = Pair("127.0.0.1", ServerSocket(0).use { it.localPort })
        // There are two entries for "Cafe", the second weaker and on 5180 MHz. The empty SSID
        // stands for a hidden network.
        shadowOf(wifiManager).setScanResults(listOf(
            ShadowScanResult.newInstance("Home", "00:11:22:33:44:01", "[WPA2-PSK]", -50, 2412),
            ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:02", "[WPA2-PSK]", -70, 2437),
            ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:03", "[WPA2-PSK]", -80, 5180),
            ShadowScanResult.newInstance("", "00:11:22:33:44:04", "[WPA2-PSK]", -60, 2462),
        ))
        // Android keeps SSIDs and passwords quoted. Home is saved with a password, so it lists as
        // saved.
        wifiManager.addNetwork(WifiConfiguration().apply { SSID = "\"Home\""; preSharedKey = "\"saved\"" })
        // The box's Wi-Fi has no DHCP lease yet.
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo())
    }

    @After
    fun tearDown() {
        NetworkUtil.internetProbe = probe
        // Compose's main-thread dispatcher outlives the test while the looper is cleared: leave it
        // nothing pending.
        started.forEach { findComposeView(it.window.decorView)?.disposeComposition() }
        // Runs every task due within the next second, then stops.
        runUntil(SystemClock.uptimeMillis() + 1_000)
    }

    @Test
    fun withNoInternetItAsksToSetUpAConnectionAndOkOpensTheList() {
        // No network at all, so the screen checks the connection and asks first.
        shadowOf(connectivityManager).clearAllNetworks()
        val activity = start(Intent(context, WifiSettingActivity::class.java))
        assertTrue(texts(activity).containsAll(listOf(
            context.getString(R.string.no_internet_connection), context.getString(R.string.msg_ok_to_setup))))

        // DPAD_CENTER is OK.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(activity) { context.getString(R.string.label_choose_wi_fi) in it }
        // The first network of the scan shows, marked as saved.
        waitFor(activity) { it.containsAll(listOf("Home", context.getString(R.string.wifi_status_saved))) }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aNewNetworkPickedWithTheKeysIsAddedWithItsPasswordAndEnabled() {
        // The box is still on Home, with its lease: no address on the new network.
        joined("Home")
        val activity = startOnTheList()
        // The scan's second "Cafe" and the hidden network are left out: Down stops at "Cafe".
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        // The list holds only Home and Cafe: the second Down stays on Cafe, Up goes to Home, and
        // Down returns to Cafe.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_UP)
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        waitFor(activity) { "Cafe" in it && "Home" !in it }
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(activity) { context.getString(R.string.label_enter_wifi_password, "Cafe") in it }

        // The Wi-Fi network is up, its address not yet given.
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.allNetworks.first {
            connectivityManager.getNetworkCapabilities(it)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }, LinkProperties())
        enterPassword(activity, "secret")
        // The new network is stored with its quoted SSID and password.
        val added = wifiManager.configuredNetworks.first { it.SSID == "\"Cafe\"" }
        assertEquals("\"secret\"", added.preSharedKey)
        // The network enabled last is the one just added.
        assertEquals(added.networkId, shadowOf(wifiManager).lastEnabledNetwork.first)

        // While it waits for the address the bar shows connectWifi's progress, 0.2 to 1.
        val bar = waitForNode(activity) { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }
        // Strictly between 0.2 and 1: connecting has started but has not finished.
        assertTrue("progress $bar", bar.current > 0.2f && bar.current < 1f)

        // A lease with an address ends the wait, so the screen finishes with RESULT_OK.
        joined("Cafe")
        waitFor(activity) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aSavedNetworkConnects() {
        val activity = startOnTheList()
        // Home is first and already saved, so OK connects it with no password asked.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(activity) { context.getString(R.string.label_connecting_wifi_successful) in it }
        val saved = wifiManager.configuredNetworks.single()
        // Enabled with disableOthers set to true.
        assertEquals(android.util.Pair(saved.networkId, true), shadowOf(wifiManager).lastEnabledNetwork)
        assertEquals("Home", NetworkUtil.getConnectedWifiSSID(context))

        waitFor(activity) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aConnectionThatGetsNoAddressShowsItsErrorAndLeavesNoNetworkBehind() {
        val activity = startOnTheList()
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(activity) { context.getString(R.string.label_enter_wifi_password, "Cafe") in it }
        // On the network with a gateway, but no address for the box.
        joined("Cafe", address = 0)
        enterPassword(activity, "wrong")
        waitFor(activity) { context.getString(R.string.label_wifi_connection_error) in it }
        assertFalse(activity.isFinishing)

        // The wrong password is not kept: back on the list (the box on Home again) the network
        // asks for it again.
        joined("Home")
        key(activity, KeyEvent.KEYCODE_BACK)
        awaitTheList(activity)
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor(activity) { context.getString(R.string.label_enter_wifi_password, "Cafe") in it }
        joined("Cafe")
        enterPassword(activity, "right")
        waitFor(activity) { activity.isFinishing }
        // A single Cafe entry is left, holding the right password, so the failed one was removed.
        assertEquals("\"right\"", wifiManager.configuredNetworks.single { it.SSID == "\"Cafe\"" }.preSharedKey)
    }

    @Test
    fun aRescanWithFewerNetworksKeepsThePickOnTheListAndTheConnectedOneOnlyCloses() {
        joined("Home")
        val activity = startOnTheList()
        // The pick moves to Cafe, which the rescan then drops.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        shadowOf(wifiManager).setScanResults(listOf(ShadowScanResult.newInstance("Home", "00:11:22:33:44:01", "[WPA2-PSK]", -50, 2412)))
        // The list is scanned again every five seconds.
        Thread.sleep(5_000)
        settle(activity)
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // The pick falls back to Home, which is connected, so OK closes without enabling any
        // network.
        assertTrue(activity.isFinishing)
        assertEquals(null, shadowOf(wifiManager).lastEnabledNetwork)
    }

    @Test
    fun backLeavesTheListOnlyWhenBackToEndActivityIsSet() {
        val staying = startOnTheList()
        key(staying, KeyEvent.KEYCODE_BACK)
        // Without the flag, Back on the list does nothing.
        assertFalse(staying.isFinishing)

        val leaving = startOnTheList(backToEndActivity = true)
        key(leaving, KeyEvent.KEYCODE_BACK)
        assertTrue(leaving.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(leaving).resultCode)
    }

    // The box is on the network with a DHCP lease.
    private fun joined(ssid: String, address: Int = 0x0A00A8C0) {
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100A8C0; ipAddress = address })
    }

    private fun startOnTheList(backToEndActivity: Boolean = false): Activity {
        // DoNotCheckConnection goes straight to the list, skipping the no-internet prompt.
        val activity = start(Intent(context, WifiSettingActivity::class.java)
            .putExtra("DoNotCheckConnection", true)
            .putExtra("BackToEndActivity", backToEndActivity))
        awaitTheList(activity)
        return activity
    }

    private fun awaitTheList(activity: Activity) {
        waitFor(activity) { "Home" in it }
        // The list takes keys one second after it shows.
        Thread.sleep(1_100)
        settle(activity)
    }

    private fun start(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(WifiSettingActivity::class.java, intent).setup().get()
        started += activity
        settle(activity)
        return activity
    }

    private fun enterPassword(activity: Activity, password: String) {
        val field = waitForNode(activity) { node -> node.takeIf { SemanticsActions.SetText in it.config } }
        // SetText fills the field, then the IME action submits it.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(password))
        settle(activity)
        field.config[SemanticsActions.OnImeAction].action!!()
        settle(activity)
    }

    private fun key(activity: Activity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle(activity)
    }

    // Runs the main looper 100 ms on. Not idle(): the password screen's endless animation asks for
    // a frame at each frame's time. The host draws nothing, and Compose lays out changed nodes when
    // drawing: they are laid out here.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun settle(activity: Activity) {
        // One deadline for both passes, so the clock moves 100 ms in all.
        val until = SystemClock.uptimeMillis() + 100
        // Tasks posted by the layout run in the second pass.
        repeat(2) {
            runUntil(until)
            viewRoot(activity).measureAndLayoutForTest()
        }
    }

    private fun runUntil(until: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        // A next task time of 0 means the queue is empty. Tasks run one at a time, so an animation
        // that re-posts itself stops at the deadline.
        while (looper.nextScheduledTaskTime.toMillis().let { it != 0L && it <= until }) looper.runOneTask()
    }

    // Connecting runs on the IO dispatcher and the screens' delays on the clock: wait for them.
    private fun <T : Any> poll(activity: Activity, get: () -> T?): T {
        // Up to 100 tries: 10 s of looper time and 5 s of real sleep.
        repeat(100) {
            settle(activity)
            get()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("not found; texts were ${texts(activity)}")
    }

    private fun waitFor(activity: Activity, done: (List<String>) -> Boolean) {
        poll(activity) { texts(activity).takeIf(done) }
    }

    private fun <T : Any> waitForNode(activity: Activity, find: (SemanticsNode) -> T?): T =
        poll(activity) { all(root(activity)).firstNotNullOfOrNull(find) }

    private fun root(activity: Activity): SemanticsNode = viewRoot(activity).semanticsOwner.unmergedRootSemanticsNode
}

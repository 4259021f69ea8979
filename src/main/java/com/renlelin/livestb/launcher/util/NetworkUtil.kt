/*
 * Wraps the Android Wi-Fi and connectivity services for a launcher. It joins saved or new Wi-Fi
 * networks, reads cached scan results, lists interface hardware addresses and tests reachability
 * by opening a TCP socket. connectWifi adds a configuration, enables it and then waits in
 * waitForIp, which polls isWifiUsingDHCP and getConnectedWifiSSID; on failure it removes the entry
 * it added. Connectivity changes reach Compose through observeConnectivityAsFlow, which registers
 * a NetworkCallback, sends the current state, and unregisters when collection stops.
 * connectivityState turns that flow into Compose State.
 */
package com.renlelin.livestb.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.renlelin.livestb.launcher.data.entitiy.DeviceInfo
import com.renlelin.livestb.launcher.data.entitiy.WifiSetting
import java.net.NetworkInterface
import java.net.Socket
import java.util.LinkedList
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Holds no state other than internetProbe, which every hasInternet call reads, including the calls
 * made from NetworkCallback.
 */
object NetworkUtil {
    private val tag = NetworkUtil::class.java.simpleName

    // Host and port that the internet probes dial; runs on a machine without the box's network
    // point it at a listener there.
    var internetProbe = Pair("1.1.1.1", 53)

    // Polls once per second until the Wi-Fi network reports a DHCP gateway while connected to ssid,
    // or the timeout elapses; a lease still held from another network does not count.
    private suspend fun waitForIp(context: Context, ssid: String, timeoutSeconds: Int = 10, onProgress: (Int) -> Unit): Boolean {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Checked once before looping; when already true, the first pass breaks at once and the
        // result rests on the address read just below, with no waiting.
        var hasLease = isWifiUsingDHCP(context) && getConnectedWifiSSID(context) == ssid
        // A single snapshot used by the final return, while the success path inside the loop
        // re-reads dhcpInfo.
        val ipAddress = wifiManager.dhcpInfo.ipAddress
        LiveLog.debug(tag, "Waiting for IP for $timeoutSeconds seconds")
        // With timeoutSeconds = 30 the loop makes at most 30 passes and reports i = 0 to 29, each
        // after a one-second delay.
        for (i in 0 until timeoutSeconds) {
            if (!hasLease) {
                val networks = connectivityManager.allNetworks
                for (connection in networks) {
                    val capabilities = connectivityManager.getNetworkCapabilities(connection)
                    // Any Wi-Fi network with link properties triggers the re-check, but the
                    // re-check asks WifiManager rather than this particular network.
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        val properties = connectivityManager.getLinkProperties(connection)
                        if (properties != null) {
                            hasLease = isWifiUsingDHCP(context) && getConnectedWifiSSID(context) == ssid
                            if (hasLease) {
                                // Success here needs a non-zero address at the moment the gateway
                                // appears.
                                return wifiManager.dhcpInfo.ipAddress != 0
                            }
                        }
                    }
                }
                LiveLog.debug(tag, "Try again in 1 second")
                delay(1_000)
                onProgress(i)
            } else {
                break
            }
        }
        LiveLog.debug(tag, "Got an IP: $ipAddress")
        return ipAddress != 0
    }

    @SuppressLint("MissingPermission")
    fun connectExistingWifi(context: Context, ssid: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
        // Saved entries keep their SSID in quotes, so the SSID Home must match the stored string
        // "Home" with its quotes; a null list counts as no match.
        val wifiConfig = wifiManager.configuredNetworks
            ?.firstOrNull { s -> s.SSID == "\"$ssid\"" }
        // When no saved entry matches, the connection fails.
        if (wifiConfig != null) {
            wifiManager.enableNetwork(wifiConfig.networkId, true)
            val success = wifiManager.reconnect()
            if (success) {
                onSuccess()
            } else {
                onFailed()
            }
        } else {
            onFailed()
        }
    }


    @SuppressLint("MissingPermission")
    suspend fun connectWifi(context: Context, ssid: String, password: String, onSuccess: () -> Unit, onProgress: (Float) -> Unit, onFailed: () -> Unit) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
        LiveLog.debug(tag, "Removing current connection ...")
        // Removing matches first leaves only the entry added below for this SSID.
        wifiManager.configuredNetworks.forEach { network ->
            val name = network.SSID
            // Configured SSIDs carry surrounding quotes.
            if (name == "\"$ssid\"") {
                LiveLog.debug(tag, "Removing network ${network.SSID}")
                wifiManager.removeNetwork(network.networkId)
            }
        }

        val wifi = WifiConfiguration()
        wifi.SSID = "\"$ssid\""
        // A quoted preSharedKey is taken as a text passphrase rather than a hex key.
        wifi.preSharedKey = "\"$password\""
        // A failed add returns -1, which enableNetwork rejects, so control reaches the failure
        // branch below.
        val wifiId = wifiManager.addNetwork(wifi)
        LiveLog.debug(tag, "Connecting to WifiID ==> $wifiId")
        val isConnecting = wifiManager.enableNetwork(wifiId, true)
        LiveLog.debug(tag, "Connecting result -> $isConnecting")
        val wifiInfo = wifiManager.connectionInfo?.toString() ?: "No Information"
        LiveLog.debug(tag, wifiInfo)
        if (!isConnecting) {
            LiveLog.debug(tag, "Unable to connect to wifi")
            wifiManager.removeNetwork(wifiId)
            onFailed()
            return
        }
        onProgress(0.2f)
        // On the tenth pass, i = 9 gives 0.2 + 9/30 × 0.8 = 0.44.
        val gotIp = waitForIp(context, ssid, timeoutSeconds = 30) { progress -> onProgress(0.2f + (progress / 30.0f * 0.8f)) }
        // Sent whether or not an address arrived, so progress reaches 1 before either callback
        // runs.
        onProgress(1f)
        if (gotIp) {
            onSuccess()
        } else {
            // No address (a wrong password): the entry just added is removed, as above.
            wifiManager.removeNetwork(wifiId)
            onFailed()
        }
    }

    /**
     * Returns the SSID without quotes. From Android Q on, null or the platform's unknown-SSID
     * value gives null; before Q the raw value is stripped and returned without that check.
     */
    fun getConnectedWifiSSID(context: Context): String? {
        val wifiManager: WifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connInfo: WifiInfo = wifiManager.connectionInfo
        val ssid: String? = connInfo.ssid
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ssid != null && ssid != WifiManager.UNKNOWN_SSID) {
                ssid.replace("\"", "")
            } else {
                null
            }
        } else ssid!!.replace("\"", "")
    }

    /**
     * Builds one entry per interface that reports a hardware address, formatting each byte as two
     * uppercase hex digits joined by colons. Formatting a negative byte adds 256, so the bytes
     * 0x0A and -1 become 0A:FF.
     */
    fun getMacAdresses(): List<DeviceInfo.MacAddress> {
        val all = NetworkInterface.getNetworkInterfaces()
        val result = LinkedList<DeviceInfo.MacAddress>()
        for (nif in all) {
            val mac: ByteArray? = nif.hardwareAddress
            if (mac != null) {
                val list: MutableList<String> = ArrayList()
                for (macPart in mac) list.add(String.format("%02X", macPart))
                val macStr = list.joinToString(":")
                val address = DeviceInfo.MacAddress(
                    nif.displayName,
                    nif.name,
                    macStr,
                    nif.isUp,
                    nif.isVirtual,
                    nif.mtu,
                )
                result.add(address)
            }
        }
        return result
    }

    /**
     * Blocks the calling thread until the TCP connect to internetProbe completes or fails. Any
     * exception, such as an unresolvable host or a refused connection, gives false.
     */
    fun hasInternet(): Boolean {
        return try {
            Socket(internetProbe.first, internetProbe.second).close()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Takes the lowest byte as the first octet, the order in which DhcpInfo packs addresses. For
     * example, 0x0100A8C0 becomes 192.168.0.1.
     */
    fun intToInetAddress(hostAddress: Int): String {
        return (hostAddress and 0xff).toString() + "." +
                (hostAddress shr 8 and 0xff) + "." +
                (hostAddress shr 16 and 0xff) + "." +
                (hostAddress shr 24 and 0xff)
    }

    /**
     * Treats any non-zero gateway in the current DhcpInfo as a lease; a zero gateway returns
     * false.
     */
    fun isWifiUsingDHCP(context: Context): Boolean {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcpInfo = wifiManager.dhcpInfo
        LiveLog.debug(tag, "Here is dhcp info $dhcpInfo")
        LiveLog.debug(tag, "We have got gateway ${dhcpInfo.gateway} and returning ${dhcpInfo.gateway != 0}")
        return dhcpInfo.gateway != 0
    }

    @SuppressLint("MissingPermission")
    fun scanWifi(context: Context): List<WifiSetting> {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        LiveLog.debug(tag, "State is loading ...")
        val wifiScanList: List<ScanResult> = wifiManager.scanResults
        val wifis = mutableListOf<String>()
        val scanWifis = LinkedList<WifiSetting>()
        // Quotes are stripped so that saved names compare directly with the unquoted scan SSIDs.
        val configuredWifis = wifiManager.configuredNetworks
            .map { c -> c.SSID.replace("\"", "") }
        LiveLog.debug(tag, configuredWifis.toString())
        for (scanResult in wifiScanList) {
            LiveLog.debug(tag, scanResult.toString())
            // When several access points broadcast one name, only the first in scan order is
            // listed, with its BSSID, frequency and level.
            if (!wifis.contains(scanResult.SSID)) {
                if (scanResult.SSID.isNotEmpty()) {
                    // Both branches map RSSI to a bar count. Before R the scale is fixed at levels
                    // 0 to 4; from R on, the platform sets the maximum.
                    val finalSignalLevel: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        wifiManager.calculateSignalLevel(scanResult.level)
                    } else {
                        WifiManager.calculateSignalLevel(scanResult.level, 5)
                    }
                    val wifi = WifiSetting(
                        scanResult.SSID,
                        scanResult.BSSID,
                        scanResult.frequency,
                        finalSignalLevel,
                        isSaved = configuredWifis.contains(scanResult.SSID),
                        isConnected = getConnectedWifiSSID(context) == scanResult.SSID,
                    )
                    wifis.add(scanResult.SSID)
                    scanWifis.add(wifi)
                    LiveLog.debug(tag, "added $wifi")
                }
            }
        }
        return scanWifis
    }
}

/**
 * Reports Available when any network has the internet capability. Unlike NetworkCallback, it opens
 * no socket.
 */
fun getCurrentConnectivityState(context: Context) : ConnectionState {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    return getCurrentConnectivityState(connectivityManager)
}
private fun getCurrentConnectivityState(
    connectivityManager: ConnectivityManager
): ConnectionState {
    // An empty network list, or networks with no capabilities, gives Unavailable.
    val connected = connectivityManager.allNetworks.any { network ->
        connectivityManager.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ?: false
    }

    return if (connected) ConnectionState.Available else ConnectionState.Unavailable
}

/**
 * onAvailable does not trust the network it was given and re-checks through
 * NetworkUtil.hasInternet. onLost re-checks the same way, as another network may still be up.
 */
fun NetworkCallback(callback: (ConnectionState) -> Unit): ConnectivityManager.NetworkCallback {
    return object : ConnectivityManager.NetworkCallback() {

        /**
         * The socket test runs on the callback's own thread and holds it until the connect
         * finishes.
         */
        override fun onAvailable(network: Network) {
            if (NetworkUtil.hasInternet()) {
                callback(ConnectionState.Available)
            } else {
                callback(ConnectionState.Unavailable)
            }
        }

        override fun onLost(network: Network) {
            callback(if (NetworkUtil.hasInternet()) ConnectionState.Available else ConnectionState.Unavailable)
        }
    }
}

@Composable
fun connectivityState(): State<ConnectionState> {
    // Creates a State<ConnectionState> with current connectivity state as initial value
    val context = LocalContext.current
    // Starts from the capability-based state, then replaces value with each emission for as long
    // as the producer stays in composition.
    return produceState(initialValue = getCurrentConnectivityState(context)) {
        // In a coroutine, can make suspend calls
        LiveLog.debug("connectivityState","Receiving connectivity state ...")
        context.observeConnectivityAsFlow().collect { value = it }
    }
}

fun Context.observeConnectivityAsFlow(
): Flow<ConnectionState> = callbackFlow {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // trySend does not suspend, which suits callbacks that run outside any coroutine; a failed
    // send is ignored.
    val callback = NetworkCallback { connectionState -> trySend(connectionState) }

    val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    // Only networks with the internet capability are reported to the callback.
    connectivityManager.registerNetworkCallback(networkRequest, callback)

    // Read after registering, so a change between this read and registration still arrives through
    // the callback.
    val currentState = getCurrentConnectivityState(connectivityManager)
    trySend(currentState)
    // Keeps the flow open until the collector cancels. Unregistering at that point stops further
    // callbacks once collection ends.
    awaitClose {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}

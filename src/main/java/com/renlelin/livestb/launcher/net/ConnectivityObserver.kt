/*
 * Reports network connectivity as a flow of statuses, with a socket probe on top of the system's
 * default-network callbacks. When a network becomes available, a repeating loop probes a public
 * DNS server and emits Available or NoInternet every ten seconds. Lost or unavailable networks
 * emit their own status. A private active flag is shared by the callbacks, the flow teardown and
 * startMonitor/stopMonitor, and it decides whether that loop keeps running.
 */
package com.renlelin.livestb.launcher.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.renlelin.livestb.launcher.util.LiveLog
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose

/**
 * The owner string only labels log lines, so several observers can be told apart.
 */
class ConnectivityObserver(context: Context, private val owner: String) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val tag = "ConnectivityObserver"

    init {
        LiveLog.debug(tag, "[$owner] Init connection monitor ...")
    }

    enum class Status {
        Available,
        Unavailable,
        Lost,
        NoInternet,
        Unknown
    }

    /**
     * Each collection registers its own callback, and it is unregistered when the collector
     * cancels.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observe(): Flow<Status> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                LiveLog.debug(tag, "On observer available ...")
                super.onAvailable(network)
                active = true
                // The loop checks active before each probe. Clearing active ends it only after the
                // current ten-second wait, so at most one more status follows. A second
                // onAvailable launches another loop alongside the first.
                this@callbackFlow.launch {
                    while (isEnablePeriodicalCheck()) {
                        withContext(Dispatchers.IO) {
                            if (hasInternet()) send(Status.Available)
                            else send(Status.NoInternet)
                            // Repeat check after each 10s
                            delay(10000L)
                        }
                    }
                }
            }

            override fun onLost(network: Network) {
                LiveLog.debug(tag, "On observer lost ...")
                super.onLost(network)
                // Clearing active here stops every running probe loop, not only this network's.
                this@callbackFlow.launch {
                    active = false
                    send(Status.Lost)
                }
            }

            override fun onUnavailable() {
                LiveLog.debug(tag, "On observer unavailable ...")
                super.onUnavailable()
                this@callbackFlow.launch {
                    active = false
                    send(Status.Unavailable)
                }
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        // awaitClose suspends until the collector cancels, and only then is the callback
        // unregistered.
        awaitClose {
            active = false
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Returns false whenever the active network yields no capabilities object.
     */
    fun hasCapabilities(): Boolean {
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val result = capabilities != null
        LiveLog.debug(tag, "[$owner] Has capability -> $result")
        return result
    }

    fun hasInternet(): Boolean {
        // Return true if the public DNS server could be reached
        // Otherwise, return false
        return try {
            // The connection is closed at once, since reaching the server is the whole test. Any
            // exception, including a refused or timed-out connect, counts as no internet. The call
            // blocks, so callers run it on IO.
            Socket("8.8.8.8", 53).close()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Only sets the flag; it starts no loop, which only onAvailable launches.
     */
    fun startMonitor() {
        LiveLog.debug(tag, "[$owner] Start monitoring ...")
        active = true
    }

    fun stopMonitor() {
        LiveLog.debug(tag, "[$owner] Stop monitoring ...")
        active = false
    }

    private var active: Boolean = false
    private fun isEnablePeriodicalCheck(): Boolean {
        return active
    }
}

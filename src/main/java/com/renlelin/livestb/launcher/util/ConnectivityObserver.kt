/*
 * Watches the system's default network through a ConnectivityManager callback and turns its events
 * into a Flow of Status values. When a network becomes available, a coroutine on the IO dispatcher
 * probes with a socket and emits Available or NoInternet every ten seconds while the shared active
 * flag stays true. Loss, unavailability and closing the flow clear that flag, which ends the loop;
 * startMonitor and stopMonitor set the same flag from outside.
 */
package com.renlelin.livestb.launcher.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose

/**
 * owner is used only to tag log lines so instances can be told apart.
 */
class ConnectivityObserver(context: Context, private val owner: String) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val tag = ConnectivityObserver::class.java.simpleName

    enum class Status {
        Available,
        Unavailable,
        Lost,
        NoInternet,
        Unknown
    }

    init {
        LiveLog.debug(tag,"[$owner] Init connection monitor ...")
    }

    /**
     * Shared flag that keeps the polling loop in observe running; it is written by the callbacks,
     * by startMonitor and stopMonitor, and on flow close.
     */
    private var active: Boolean = false

    fun isEnablePeriodicalCheck(): Boolean {
        return active
    }
     fun hasCapabilities(): Boolean{
         // Gives false when there is no active network, because the capabilities lookup then
         // returns null.
         val status = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)!=null
         LiveLog.debug(tag,"[$owner] Has capability -> $status")
         return status
     }

    // Probes reachability by opening a TCP connection to a public DNS server.
    fun hasInternet():Boolean{
        return try {
            // The socket constructor blocks until it connects or fails, so any exception, such as
            // an unreachable host, yields false.
            val socket = java.net.Socket(NetworkUtil.internetProbe.first, NetworkUtil.internetProbe.second)
            socket.close()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun observe(): Flow<Status> {
        return callbackFlow {

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    active = true
                    // Launched in the flow's producer scope, so cancelling the collector also
                    // cancels this loop.
                    launch {
                        withContext(Dispatchers.IO) {
                            // The flag is checked once per cycle, so after it is cleared the loop
                            // can still finish one probe and one delay; stopMonitor called 3 s
                            // into a delay ends the loop about 7 s later.
                            while (isEnablePeriodicalCheck()) {
                                if (hasInternet()) {
                                    send(Status.Available)
                                } else {
                                    send(Status.NoInternet)
                                }
                                delay(10000)
                            }
                        }
                    }
                }

                override fun onLost(network: Network) {
                    LiveLog.debug(tag,"[$owner] On observer lost ...")
                    super.onLost(network)
                    // A lost network is reported as NoInternet, not Lost.
                    launch {
                        active = false
                        send(Status.NoInternet)
                    }

                }

                override fun onUnavailable() {
                    LiveLog.debug(tag,"On observer unavailable ...")
                    super.onUnavailable()
                    launch {
                        active = false // stop monitor
                        send(Status.Unavailable)
                    }

                }
            }

            connectivityManager.registerDefaultNetworkCallback(callback)
            // Holds the flow open until the collector cancels, then stops the loop and unregisters
            // the callback.
            awaitClose {
                active = false
                connectivityManager.unregisterNetworkCallback(callback)
            }
        }
    }
    fun startMonitor(){
        LiveLog.debug(tag,"[$owner] Start monitoring ...")
        // Only sets the flag; polling itself begins in onAvailable, so this does not restart a
        // loop that has already exited.
        active = true
    }
    fun stopMonitor(){
        LiveLog.debug(tag,"[$owner] Stop monitoring ...")
        active = false
    }
}

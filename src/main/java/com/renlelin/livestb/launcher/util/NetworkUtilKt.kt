package com.renlelin.livestb.launcher.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun getCurrentConnectivityState(context: Context) : ConnectionState {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    return getCurrentConnectivityState(connectivityManager)
}
private fun getCurrentConnectivityState(
    connectivityManager: ConnectivityManager
): ConnectionState {
    // Connected means any network, not only the default one, reports the internet capability. With
    // no networks at all the result is Unavailable.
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
    return produceState(initialValue = getCurrentConnectivityState(context)) {
        // In a coroutine, can make suspend calls
        LiveLog.debug("connectivityState","Receiving connectivity state ...")
        // Each emission replaces the state value; collection stops when the composable leaves
        // composition and produceState cancels this coroutine.
        context.observeConnectivityAsFlow().collect { value = it }
    }
}

fun Context.observeConnectivityAsFlow(
): Flow<ConnectionState> = callbackFlow {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // trySend is used because callbacks arrive on a ConnectivityManager thread and cannot suspend;
    // a failed send is dropped.
    val callback = NetworkCallback { connectionState -> trySend(connectionState) }

    val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    // Registering before reading the current state means a change between the two steps still
    // arrives as a callback.
    connectivityManager.registerNetworkCallback(networkRequest, callback)

    val currentState = getCurrentConnectivityState(connectivityManager)
    // The system may not call onAvailable for networks already up when the callback is registered,
    // so the current state is sent once here.
    trySend(currentState)
    // Unregistering on close keeps the callback from outliving the flow's collector.
    awaitClose {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}

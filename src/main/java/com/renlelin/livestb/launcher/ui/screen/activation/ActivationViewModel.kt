package com.renlelin.livestb.launcher.ui.screen.activation

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.renlelin.livestb.launcher.data.entitiy.DeviceInfo
import com.renlelin.livestb.launcher.data.entitiy.subscription.Account
import com.renlelin.livestb.launcher.socketio.SocketServers
import com.renlelin.livestb.launcher.util.ActivationUtil
import com.renlelin.livestb.launcher.util.BaptizeUtil
import com.renlelin.livestb.launcher.util.ConnectivityObserver
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store

import io.socket.client.IO
import io.socket.client.Socket

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Shows the box to the activation server ("activate") and keeps the Account it answers with
 * ("account"); a refusal ("activationRefused") is shown as it comes. init and connect may be called
 * again on every composition: each does its work once. Each value is a state of its own, as the
 * socket's thread writes some while a composition writes others.
 */
class ActivationViewModel(private val observer: ConnectivityObserver) : ViewModel() {
    private val tag = "ActivationViewModel"

    /** The baptize code the box shows its owner, to have it activated. */
    var code by mutableStateOf<String?>(null)
        private set
    var account by mutableStateOf<Account?>(null)
        private set
    var connection by mutableStateOf(ConnectivityObserver.Status.Unknown)
        private set
    var isSocketConnected by mutableStateOf(false)
        private set
    /** The server's last answer, such as why it refused. */
    var message by mutableStateOf<String?>(null)
        private set

    private var initialized = false
    private var socket: Socket? = null

    fun init(context: Context) {
        // The view model outlives recompositions, so the monitor and the collector start only
        // once.
        if (initialized) return
        initialized = true

        // Read once; a code stored afterwards shows only in a new view model.
        code = Store.load(BaptizeUtil.KEY_BAPTIZE_CODE)
        account = ActivationUtil.getAccount(context)
        observer.startMonitor()
        viewModelScope.launch {
            // distinctUntilChanged skips repeated statuses, so each one written is a real change.
            // The collector ends with viewModelScope.
            observer.observe().distinctUntilChanged().collect { connection = it }
        }
    }

    fun connect(context: Context) {
        // An open socket is reused; after disconnect() a fresh one is built.
        if (socket != null) return
        // The socket's listeners hold the application context, not the activity's.
        val appContext = context.applicationContext

        LiveLog.debug(tag, "Connecting to ${SocketServers.instance.activationServer}")
        // The address is read here. A server set by onAccount is used only on the next connect.
        socket = IO.socket(SocketServers.instance.activationServer).apply {
            on(Socket.EVENT_CONNECT) {
                isSocketConnected = true
                // Sent on every connect, reconnects included.
                emit("activate", Gson().toJson(DeviceInfo.get(appContext)))
            }
            on(Socket.EVENT_DISCONNECT) { isSocketConnected = false }
            on("activationRefused") { args ->
                LiveLog.info(tag, "Activation refused: ${args[0]}")
                // A refusal is shown until an account arrives and onAccount clears it.
                message = args[0] as String
            }
            on("account") { args -> onAccount(appContext, args[0] as String) }
            connect()
        }
    }

    private fun onAccount(context: Context, json: String) {
        // Saved first, since getAccount reads the account back from the Store.
        Store.save(Store.Key.ACCOUNT, json)
        account = ActivationUtil.getAccount(context)
        // The account's mso, when present, becomes both the activation and the update server.
        account?.mso?.let {
            SocketServers.instance.changeActivationServer(it)
            SocketServers.instance.changeUpdateServer(it)
        }
        // Clears a shown refusal, so the link status shows again.
        message = null
    }

    fun disconnect() {
        LiveLog.debug(tag, "Disconnecting from activation server")
        // Its listeners go first, so nothing reaches the state once the screen has left.
        socket?.off()
        socket?.disconnect()
        // Cleared so the next connect() builds a new socket.
        socket = null
        observer.stopMonitor()
    }
}

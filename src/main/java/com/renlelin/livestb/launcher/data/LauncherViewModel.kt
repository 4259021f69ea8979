/*
 * Holds launcher UI state, namely the white label and the current work id, as Compose state, and
 * owns the single socket client. At construction it registers with SocketServers and shows any
 * cached white label. When the update server changes, onUpdateServerChanged tears down the socket
 * and opens a new one against the new server. connect does nothing while a socket exists unless
 * forced. White labels that arrive as JSON are persisted through Store before they replace the
 * shown value.
 */
package com.renlelin.livestb.launcher.data

import android.app.ActivityManager
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.work.Operation
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.socketio.SocketIOClient
import com.renlelin.livestb.launcher.socketio.SocketServerListener
import com.renlelin.livestb.launcher.socketio.SocketServers
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson
import java.util.UUID

class LauncherViewModel(
    private val applicationContext: Context,
    private val repository: StreamRepository,
) : ViewModel(), SocketServerListener {

    private var socket: SocketIOClient? = null

    private val tag = "LauncherViewModel"

    private var workState: LiveData<*>? = null

    private val activityManager: ActivityManager = applicationContext.getSystemService(
        Context.ACTIVITY_SERVICE
    ) as ActivityManager

    var workId = mutableStateOf<UUID?>(null)

    val whiteLabel = mutableStateOf<WhiteLabel?>(null)

    init {
        SocketServers.instance.addListener(this)

        // A cached white label shows at once, before any white label arrives over the socket.
        val cached = WhiteLabel.load()
        if (cached != null) {
            whiteLabel.value = cached
        }
    }

    /**
     * The old socket is disconnected before being replaced, so at most one client stays live. The
     * server address is read at this moment, so a later server change needs a reconnect.
     */
    fun connect(force: Boolean = false) {
        if (socket == null || force) {
            LiveLog.debug(tag, "Creating new socket connection force => $force")
            socket?.disconnect()

            val updateServer = SocketServers.instance.updateServer

            socket = SocketIOClient(applicationContext, this, repository, updateServer)
            socket?.connect()
        }
    }

    /**
     * disconnect already nulls the socket, so the forced flag only adds certainty.
     */
    private fun reconnect() {
        disconnect()
        connect(true)
    }

    fun disconnect() {
        LiveLog.debug(tag, "Disconnecting socket ...")
        socket?.disconnect()
        socket = null
    }

    /**
     * Succeeds only on an exact process-name match. It logs every process it inspects.
     */
    fun isAppRunning(packageName: String): Boolean {
        activityManager.runningAppProcesses.forEach { app ->
            LiveLog.debug(tag, "Process name: ${app.processName}")
            if (app.processName == packageName) {
                return true
            }
        }
        return false
    }

    override fun onActivationServerChanged(server: String) {

    }

    override fun onLauncherUpdating() {

    }

    override fun onUpdateServerChanged(server: String) {
        reconnect()
    }

    /**
     * Gson parses before anything is saved, so malformed JSON throws without touching the store or
     * the shown label.
     */
    fun updateWhiteLabel(json: String) {
        val config = Gson().fromJson(json, WhiteLabel::class.java)
        Store.save(Store.Key.WHITE_LABEL, json)
        whiteLabel.value = config
    }

    fun updateOperation(operation: Operation) {
        // Throws if the operation's state is not MutableLiveData.
        workState = operation.state as MutableLiveData<*>
    }

    fun updateWorkId(id: UUID?) {
        LiveLog.debug(tag, "Updated workId to $id")
        workId.value = id
    }
}

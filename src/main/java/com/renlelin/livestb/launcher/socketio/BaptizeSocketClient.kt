/*
 * Opens a Socket.IO link to the activation server and, once it is connected, sends the box's
 * DeviceInfo as JSON under "baptize". The server's reply is saved in Store before onBaptized sees
 * it. connect registers both listeners before it opens the socket, and disconnect only closes the
 * socket.
 */
package com.renlelin.livestb.launcher.socketio

import android.content.Context
import com.renlelin.livestb.launcher.data.entitiy.DeviceInfo
import com.renlelin.livestb.launcher.util.BaptizeUtil
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket

/**
 * Registers the box with the activation server: shows it the box's info ("baptize") and keeps the
 * code the server answers with ("baptized").
 */
class BaptizeSocketClient(
    private val context: Context,
    private val onConnected: () -> Unit,
    private val onBaptized: (String) -> Unit,
) {
    private val tag = "BaptizeSocketClient"

    /**
     * The server address is read once, when the client is built, so a later change of activation
     * server only reaches a new client.
     */
    private val socket: Socket = IO.socket(SocketServers.instance.activationServer)

    fun connect() {
        socket.on(Socket.EVENT_CONNECT) {
            LiveLog.debug(tag, "Connected to ${SocketServers.instance.activationServer}")
            onConnected()
            socket.emit("baptize", Gson().toJson(DeviceInfo.get(context)))
        }
        socket.on("baptized") { args ->
            val code = args[0] as String
            Store.save(BaptizeUtil.KEY_BAPTIZE_CODE, code)
            onBaptized(code)
        }
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }
}

/*
 * Holds one shared pair of server addresses, for activation and update, plus a connection flag,
 * all reached through the lazily built instance. Callers register SocketServerListener objects,
 * and the change methods call them only when the new address differs from the current one. init
 * sets both addresses from the stored account's mso without calling any listener, so listeners
 * added before it hear nothing of that change.
 */
package com.renlelin.livestb.launcher.socketio

import android.content.Context

import com.renlelin.livestb.launcher.util.ActivationUtil
import com.renlelin.livestb.launcher.util.LiveLog

class SocketServers  {
    private var connected = false

    fun isConnected(): Boolean {
        return connected
    }

    fun setConnected(value: Boolean) {
        connected = value
    }

    val tag: String = "SocketServers"
    var activationServer: String = "https://stb-server.example"
        private set
    var updateServer: String = "https://stb-server.example"
        private set
    private val listeners: List<SocketServerListener> = arrayListOf()

    fun addListener(listener: SocketServerListener){
        (listeners as ArrayList<SocketServerListener>).add(listener)
    }

    companion object {
        val instance: SocketServers by lazy {
            SocketServers()
        }
    }

    fun changeActivationServer(server: String) {
        LiveLog.debug(tag, "Activation server changed from $activationServer to $server")
        // The log line above runs even when the address is unchanged; this check skips both the
        // update and the listener calls.
        if(activationServer == server) return
        this.activationServer = server
        for(listener in listeners){
            listener.onActivationServerChanged(server)
        }
    }

    fun changeUpdateServer(server: String) {
        LiveLog.debug(tag, "Update server changed from $updateServer to $server")
        if(updateServer == server) return
        this.updateServer = server
        for(listener in listeners){
            listener.onUpdateServerChanged(server)
        }
    }

    /**
     * Both default addresses stay in place when there is no account or its mso is null.
     */
    fun init(context: Context) {
        ActivationUtil.getAccount(context)?.let { account ->
            account.mso?.let { mso ->
                updateServer = mso
                activationServer = mso
            }

        }
    }

}

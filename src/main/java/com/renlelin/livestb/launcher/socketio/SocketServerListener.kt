/*
 * Callbacks for a change of activation or update server, and for a launcher update starting.
 */
package com.renlelin.livestb.launcher.socketio

interface SocketServerListener {
    fun onActivationServerChanged(server: String)
    fun onUpdateServerChanged(server: String)
    fun onLauncherUpdating()
}

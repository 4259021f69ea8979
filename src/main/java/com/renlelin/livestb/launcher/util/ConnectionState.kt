/*
 * Sealed network-availability state whose two objects let when-expressions match exhaustively.
 */
package com.renlelin.livestb.launcher.util

sealed class ConnectionState {
    object Available : ConnectionState()
    object Unavailable : ConnectionState()
}

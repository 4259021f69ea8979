package com.renlelin.livestb.launcher.ui.screen.activation

import com.renlelin.livestb.launcher.data.entitiy.subscription.Account
import com.renlelin.livestb.launcher.util.ConnectivityObserver

/**
 * What the activation screen shows: the box's baptize code, its links, the server's last answer.
 */
data class ActivationState(
    val code: String? = null,
    val account: Account? = null,
    val connection: ConnectivityObserver.Status = ConnectivityObserver.Status.Unknown,
    val isSocketConnected: Boolean = false,
    val message: String? = null,
)

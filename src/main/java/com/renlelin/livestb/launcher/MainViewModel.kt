/*
 * Holds the launcher's routing state. checkState runs its checks on IO in a fixed order (baptized,
 * activated, wizard complete, internet) and sets appState to the first failing state, or to
 * LaunchPlayer when all checks pass. A failing check that reopens also bumps failedChecks, which
 * the UI uses as the key for its navigation effects. The checking flag drops calls that arrive
 * while a check is running. The class also runs the startup shell commands and initializes the
 * socket servers.
 */
package com.renlelin.livestb.launcher

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlelin.livestb.launcher.socketio.SocketServers
import com.renlelin.livestb.launcher.util.ActivationUtil
import com.renlelin.livestb.launcher.util.BaptizeUtil
import com.renlelin.livestb.launcher.util.ConnectivityObserver
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.NetworkUtil
import com.renlelin.livestb.launcher.util.Store
import com.renlelin.livestb.launcher.util.WizardUtil
import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(context: Context): ViewModel() {
    val tag = "MainViewModel"
    private var _appState = mutableStateOf(AppState.Idle)
    val appState = _appState
    private val connectivityObserver = ConnectivityObserver(context, "MainViewModel")
    /**
     * distinctUntilChanged drops repeated equal statuses, so collectors update only when
     * connectivity actually changes.
     */
    private var _connectivityFlow = connectivityObserver.observe().distinctUntilChanged()
    val connectivityFlow = _connectivityFlow

    // Counts the reopening checks that ended in a failing state, so each of them opens its screen again.
    val failedChecks = mutableIntStateOf(0)

    /**
     * True from the launch of a check until one of its branches ends; a checkState call in that
     * window returns without checking, so such a resume is not queued.
     */
    var checking = false

    // The state and the count change in one snapshot, so a frame never sees only one of them.
    private fun fail(state: AppState, reopens: Boolean) = Snapshot.withMutableSnapshot {
        _appState.value = state
        if (reopens) failedChecks.intValue++
    }

    // A check with reopens false only sets the state: a failing screen it finds open stays as it is.
    fun checkState(context: Context, withInternet: Boolean = false, reopens: Boolean = true) {
        LiveLog.debug(tag, "Checking current state of app initialized [${Store.initialized}] checking [$checking] ...")
        if (checking) {
            LiveLog.info(tag, "Store not initialized or we are now processing, skipping ...")
            return;
        }

        // The checks below read the Store, so it is initialized first.
        if (!Store.initialized) Store.init(context)

        checking = true
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                LiveLog.info(tag, "Checking if device is baptized")
                val baptized = BaptizeUtil.isBaptized(context)
                if (!baptized) {
                    fail(AppState.NoBaptize, reopens)
                    checking = false
                    return@withContext;
                }

                LiveLog.info(tag, "Checking if device is activated")
                val activated = ActivationUtil.isActivated(context)
                if (!activated) {
                    fail(AppState.NoActivation, reopens)
                    checking = false
                    return@withContext;
                }

                LiveLog.info(tag, "Checking if device is complete the wizard")
                val wizardFinished = WizardUtil.isCompleted(context)
                if (!wizardFinished) {
                    fail(AppState.NoSetup, reopens)
                    checking = false
                    return@withContext;
                }

                LiveLog.info(tag, "Checking if device has internet")
                // withInternet true skips the network probe, as when LoadingApp has already found
                // a connection.
                if (!withInternet && !NetworkUtil.hasInternet()) {
                    fail(AppState.NoConnection, reopens)
                    checking = false
                    return@withContext;
                }

                LiveLog.info(tag, "We are now ready to launch")
                // Success never changes failedChecks; only the state moves to LaunchPlayer.
                checking = false
                if (_appState.value != AppState.LaunchPlayer) {
                    _appState.value = AppState.LaunchPlayer
                }
            }
        }
    }

    /**
     * Called from LoadingApp on IO to start the socket connection.
     */
    fun executeLaunchProcedure(context: Context) {
        // Connect to socket
        SocketServers.instance.init(context)
    }

    /**
     * Runs each command through a libsu Shell. The try wraps the whole loop, so an exception from
     * one command skips all remaining commands.
     */
    fun executeStartupCommand() {
        try {
            LiveLog.info(tag, "Setting default launcher ...")
            for (command in AppConstants.STARTUP_COMMANDS) {
                LiveLog.debug(tag, "Executing $command")
                Shell.cmd(command).exec()
            }
        } catch (e: Exception) {
            LiveLog.error(tag, "Error setting default launcher", e)
        }
    }

}

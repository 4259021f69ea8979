package com.renlelin.livestb.launcher.ui.screen.baptize

import android.content.Context

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.renlelin.livestb.launcher.socketio.BaptizeSocketClient
import com.renlelin.livestb.launcher.util.BaptizeUtil
import com.renlelin.livestb.launcher.util.ConnectivityObserver
import com.renlelin.livestb.launcher.util.LiveLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/**
 * Keeps baptize progress in a Compose mutable state that the socket client's callbacks update and
 * baptizeState reads.
 */
class BaptizeViewModel : ViewModel() {
    private val tag = "BaptizeViewModel"

    private val _state = mutableStateOf(BaptizeState())

    /**
     * Assigned only in init(), so reading it before init() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var connectionFlow: Flow<ConnectivityObserver.Status>
        private set

    private lateinit var connectionObserver: ConnectivityObserver
    private var socketClient: BaptizeSocketClient? = null

    fun init(context: Context) {
        connectionObserver = ConnectivityObserver(context, tag)
        connectionObserver.startMonitor()

        // distinctUntilChanged drops repeated statuses, so collectors react only when connectivity
        // changes; flowOn runs the upstream observation on IO.
        connectionFlow = connectionObserver.observe().flowOn(Dispatchers.IO).distinctUntilChanged()
    }

    /**
     * Only ever sets isBaptized to true; when not baptized it returns false without touching
     * state.
     */
    suspend fun check(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            if (BaptizeUtil.isBaptized(context)) {
                _state.value = _state.value.copy(isBaptized = true)
                return@withContext true
            }

            return@withContext false
        }
    }

    fun baptize(context: Context) {
        // Cleared only in onSocketConnected.
        _state.value = _state.value.copy(isSocketConnecting = true)

        // Each call builds a new client; the previous one is disconnected first.
        socketClient?.disconnect()
        // Member references let the client report back into this ViewModel's state.
        socketClient = BaptizeSocketClient(
            context, ::onSocketConnected, ::onBaptized
        )
        socketClient?.connect()
    }

    fun disconnect() {
        LiveLog.debug(tag, "Disconnecting from socket server")

        // connectionObserver needs init() first.
        socketClient?.disconnect()
        // Stops the monitor started in init(), so connectionFlow stops getting new statuses from
        // it.
        connectionObserver.stopMonitor()
    }

    private fun onSocketConnected() {
        _state.value = _state.value.copy(isSocketConnected = true, isSocketConnecting = false)
    }

    private fun onBaptized(code: String) {
        LiveLog.debug(tag, "Baptized with $code")
        // A blank or whitespace-only code sets isBaptized to false, even if check() had set it
        // true.
        _state.value = _state.value.copy(isBaptized = code.isNotBlank())
    }

    /**
     * Reads the current snapshot each time, so Compose recomposes when _state changes.
     */
    val baptizeState: BaptizeState
        get() = _state.value
}

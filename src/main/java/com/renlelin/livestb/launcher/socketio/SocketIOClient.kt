/*
 * Keeps one Socket.IO connection to the given server. On connect it marks the shared SocketServers
 * as connected and sends the device info. Each pushed event arrives as a raw JSON string. Content
 * events go to the view model or the repository, and server-address events go to SocketServers.
 * Update events become WorkManager jobs. connect registers every listener before opening the
 * socket.
 */
package com.renlelin.livestb.launcher.socketio

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.renlelin.livestb.launcher.data.LauncherViewModel
import com.renlelin.livestb.launcher.data.StreamRepository
import com.renlelin.livestb.launcher.data.entitiy.DeviceInfo
import com.renlelin.livestb.launcher.process.FirmwareChecker
import com.renlelin.livestb.launcher.process.FirmwareUpdateWorker
import com.renlelin.livestb.launcher.process.ProcessConstants
import com.renlelin.livestb.launcher.process.SystemAppUpdateWorker
import com.renlelin.livestb.launcher.process.WhiteLabelUpdateWorker
import com.renlelin.livestb.launcher.process.WorkerDelay
import com.renlelin.livestb.launcher.util.LiveLog
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.TimeUnit

/**
 * The launcher's link to the update server: shows it the box's info ("deviceInfo") and acts on
 * what the server pushes, each payload a JSON text.
 */
class SocketIOClient(
    private val context: Context,
    private val viewModel: LauncherViewModel,
    private val repository: StreamRepository,
    server: String,
) {
    private val tag = "SocketIOClient"

    private val socket: Socket = IO.socket(server)

    fun connect() {
        socket.on(Socket.EVENT_CONNECT) {
            LiveLog.debug(tag, "Connected")
            // The shared connected flag follows this socket: it is set here and cleared on
            // disconnect.
            SocketServers.instance.setConnected(true)
            socket.emit("deviceInfo", Gson().toJson(DeviceInfo.get(context)))
        }
        socket.on(Socket.EVENT_DISCONNECT) {
            SocketServers.instance.setConnected(false)
        }
        // Each handler takes its first argument as a String and hands it on unparsed; the receiver
        // does the parsing.
        socket.on("whiteLabel") { viewModel.updateWhiteLabel(it[0] as String) }
        socket.on("channels") { repository.updateChannels(it[0] as String) }
        socket.on("favorites") { repository.updateFavorites(it[0] as String) }
        socket.on("firmware") { updateFirmware(it[0] as String) }
        socket.on("whiteLabelUpdate") { updateWhiteLabel(it[0] as String) }
        // An address change is passed on to SocketServers; this client keeps the socket it was
        // built with.
        socket.on("activationServer") { SocketServers.instance.changeActivationServer(it[0] as String) }
        socket.on("updateServer") { SocketServers.instance.changeUpdateServer(it[0] as String) }
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }

    /**
     * A system app goes to SystemAppUpdateWorker, any other to FirmwareUpdateWorker; a scheduled
     * one waits for its time of day.
     */
    private fun updateFirmware(json: String) {
        // Invalid JSON, or a version the checker rejects, drops the push with no job enqueued and
        // nothing reported to the view model.
        if (!FirmwareChecker.isValidJson(json)) return
        val checker = FirmwareChecker(json)
        if (!checker.isValidVersion()) return
        val builder = if (checker.isSystemApp) OneTimeWorkRequestBuilder<SystemAppUpdateWorker>()
        else OneTimeWorkRequestBuilder<FirmwareUpdateWorker>()
        builder.setInputData(workDataOf(ProcessConstants.KEY_FIRMWARE_INFO to json))
        // Without a schedule the job may start at once. With one, WorkerDelay gives the wait in
        // milliseconds.
        if (checker.isSchedule) {
            builder.setInitialDelay(WorkerDelay(checker.schedule).time, TimeUnit.MILLISECONDS)
        }
        val request = builder.build()
        LiveLog.debug(tag, "Enqueuing firmware update ${request.id}")
        val operation = WorkManager.getInstance(context).enqueue(request)
        // The job id and the enqueue operation go to the view model, so it can follow this update
        // while it runs.
        viewModel.updateWorkId(request.id)
        viewModel.updateOperation(operation)
    }

    /**
     * White-label updates skip every check and delay, and their job is not reported to the view
     * model.
     */
    private fun updateWhiteLabel(json: String) {
        val request = OneTimeWorkRequestBuilder<WhiteLabelUpdateWorker>()
            .setInputData(workDataOf(ProcessConstants.KEY_WHITE_LABEL to json))
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}

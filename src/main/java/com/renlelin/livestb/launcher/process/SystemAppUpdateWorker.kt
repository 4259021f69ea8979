/*
 * Runs one firmware update as a WorkManager job. It parses the firmware JSON from the input data,
 * stores it under a key built from the firmware's package, and hands it to
 * FirmwareUpdateProcessor. The processor is driven in a fixed order: download, version check,
 * checksum, signature, install. The first step that fails ends the job with an error code in the
 * output data. A successful install returns the app id, and also the package when the firmware
 * package is this launcher's own namespace.
 */
package com.renlelin.livestb.launcher.process

import android.content.Context
import android.widget.Toast
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.data.entitiy.Firmware
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson

class SystemAppUpdateWorker(
    private val context: Context,
    private val params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        LiveLog.error(TAG, "Starting SystemAppUpdateWorker")
        // Store has to be initialised before the Store.save call below.
        Store.init(context)

        // Without firmware JSON there is nothing to work on, so the job fails with MISSING_INFO
        // before anything is parsed or saved.
        val data = params.inputData.getString(ProcessConstants.KEY_FIRMWARE_INFO) ?: run {
            return Result.Failure(
                workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.MISSING_INFO.toString())
            )
        }

        val firmware = Gson().fromJson(data, Firmware::class.java)
        val update = FirmwareUpdateProcessor(context, firmware)

        LiveLog.debug(TAG, "Updating with firmware $firmware")
        // The raw JSON string is saved, not the parsed object. The save happens before the
        // download, so it is recorded even when a later step fails.
        Store.save(key = Store.toFirmwareKey(Store.Key.LATEST_FIRMWARE_INFO, firmware.appPackage), value = data)

        try {
            // Any exception here becomes a failure that carries DOWNLOAD_ERROR and the exception
            // message. The checks below run only after a completed download.
            update.download()
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.Failure(
                workDataOf(
                    ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.DOWNLOAD_ERROR.toString(),
                    ProcessConstants.OUTPUT_DATA_ERROR_DETAIL to e.message,
                )
            )
        }

        // Skipping a version that does not need installing is reported as success
        if (!update.isValidVersion()) {
            LiveLog.debug(TAG, "No need to install this version ..")
            return Result.Success(workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.INVALID_VERSION.toString()))
        }

        // The checksum is checked before the signature. Either mismatch fails the job before
        // installSystemApp is reached.
        if (!update.isValidChecksum()) {
            LiveLog.error(TAG, "Invalid checksum ..")
            return Result.Failure(workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.INVALID_CHECKSUM.toString()))
        }

        if (!update.isValidSignature()) {
            LiveLog.error(TAG, "Invalid Signature ..")
            return Result.Failure(workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.INVALID_SIGNATURE.toString()))
        }

        // Toast must be shown from the main thread, so it is posted to the main executor. It is
        // only queued and does not wait for the install.
        context.mainExecutor.execute { showInterruptionToast() }
        if (update.installSystemApp()) {
            when {
                // This branch comes before isFirstInstalled, so it wins when both hold, and only
                // it adds the package to the output.
                firmware.appPackage == "com.renlelin.livestb.launcher" -> {
                    LiveLog.debug(TAG, "Opening the app after install ... ${firmware.appPackage}")
                    return Result.Success(
                        workDataOf(
                            ProcessConstants.KEY_APP_ID to update.appId,
                            ProcessConstants.KEY_APP_PACKAGE to update.appPackage
                        )
                    )
                }

                update.isFirstInstalled -> {
                    LiveLog.debug(TAG, "Opening the app after install ...")
                    return Result.Success(workDataOf(ProcessConstants.KEY_APP_ID to update.appId))
                }

                else -> {
                    LiveLog.debug(TAG, "Successful update ..")
                    return Result.Success(workDataOf(ProcessConstants.KEY_APP_ID to update.appId))
                }
            }
        } else {
            LiveLog.error(TAG, "Fail to installed the app ..")
        }

        return Result.Failure(workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.INSTALLATION_FAILED.toString()))
    }

    private fun showInterruptionToast() = Toast.makeText(
        context,
        context.getString(R.string.msg_app_update_interruption),
        Toast.LENGTH_LONG
    ).show()

    companion object {
        const val TAG = "FirmwareUpdateCoroutineWorker"

        const val KEY_FIRMWARE_URI = "KEY_FIRMWARE_URI"
    }
}

/*
 * Runs one firmware update as a background WorkManager job. It reads the firmware JSON from the
 * input data and records it in the store under a key tied to the app package.
 * FirmwareUpdateProcessor then performs a version check, download, checksum check, signature check
 * and install, in that order. Each failing step ends the job with a Failure whose output names the
 * error. A version that need not be installed ends with a Success carrying INVALID_VERSION. A
 * successful install returns the processor's app id and package in the output data.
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
import com.renlelin.livestb.launcher.util.IntentUtils
import com.renlelin.livestb.launcher.util.LiveLog
import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson

class FirmwareUpdateWorker(
    private val context: Context,
    private val params: WorkerParameters
) : CoroutineWorker(context, params) {
    companion object {
        const val TAG = "FirmwareUpdateCoroutineWorker"
        const val KEY_FIRMWARE_URI = "KEY_FIRMWARE_URI"
    }

    override suspend fun doWork(): Result {
        LiveLog.debug(TAG, "Starting $TAG")
        // Store must be initialised before the save below.
        Store.init(context)

        val firmwareJson = params.inputData.getString(ProcessConstants.KEY_FIRMWARE_INFO)

        if (firmwareJson == null) {
            return Result.Failure(
                workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.MISSING_INFO.toString())
            )
        }
        val firmware = Gson().fromJson(firmwareJson, Firmware::class.java)
        val processor = FirmwareUpdateProcessor(context, firmware)

        LiveLog.debug(TAG, "Updating with firmware $firmware")
        // The JSON is saved before the version check, so the latest offered firmware is recorded
        // even when it is not installed.
        Store.save(
            Store.toFirmwareKey(Store.Key.LATEST_FIRMWARE_INFO, firmware.appPackage),
            firmwareJson
        )
        //Checking if it is valid .. it is not, then return as successful
        if (!processor.isValidVersion()) {
            LiveLog.debug(
                TAG,
                "No need to install this version .."
            )
            // This is returned as a success so WorkManager does not mark the job failed; the
            // reason is kept in the output data.
            return Result.Success(workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.INVALID_VERSION.toString()))
        }

        try {
            processor.download()
        } catch (ex: Exception) {
            LiveLog.error(
                TAG,
                "Unable to download firmware",
                ex
            )
            // The exception message, which may be null, goes into the detail field.
            return Result.Failure(
                workDataOf(
                    ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.DOWNLOAD_ERROR.toString(),
                    ProcessConstants.OUTPUT_DATA_ERROR_DETAIL to ex.message
                )
            )
        }

        if (!processor.isValidChecksum()) {
            LiveLog.error(
                TAG,
                "Invalid checksum .."
            )
            return Result.Failure(
                workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.INVALID_CHECKSUM.toString())
            )
        }

        if (!processor.isValidSignature()) {
            LiveLog.error(
                TAG,
                "Invalid Signature .."
            )
            return Result.Failure(
                workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.INVALID_SIGNATURE.toString())
            )
        }

        // A Toast has to be shown on the main thread, so it is posted to the main executor rather
        // than shown from this coroutine.
        context.mainExecutor.execute {
            Toast.makeText(
                context,
                context.getString(R.string.msg_app_update_interruption),
                Toast.LENGTH_LONG
            ).show()
        }

        // this.id is the WorkManager request UUID of this job.
        IntentUtils.openUpdating(context, this.id)

        if (processor.install()) {
            // The launcher package, a first install and an ordinary update all return the same
            // output data; the branches differ only in what they log.
            if (firmware.appPackage == "com.renlelin.livestb.launcher") {
                LiveLog.debug(
                    TAG,
                    "Opening the app after install ... ${firmware.appPackage}"
                )
                return Result.Success(
                    workDataOf(
                        ProcessConstants.KEY_APP_ID to processor.appId,
                        ProcessConstants.KEY_APP_PACKAGE to processor.appPackage
                    )
                )
            }
            return if (processor.isFirstInstalled) {
                LiveLog.debug(
                    TAG,
                    "Opening the app after install ..."
                )
                Result.Success(
                    workDataOf(
                        ProcessConstants.KEY_APP_ID to processor.appId,
                        ProcessConstants.KEY_APP_PACKAGE to processor.appPackage
                    )
                )
            } else {
                LiveLog.debug(
                    TAG,
                    "Successful update .."
                )
                Result.Success(
                    workDataOf(
                        ProcessConstants.KEY_APP_ID to processor.appId,
                        ProcessConstants.KEY_APP_PACKAGE to processor.appPackage
                    )
                )
            }
        } else {
            LiveLog.error(
                TAG,
                "Fail to update .."
            )
            return Result.Failure(
                workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.INSTALLATION_FAILED.toString())
            )
        }
    }

}

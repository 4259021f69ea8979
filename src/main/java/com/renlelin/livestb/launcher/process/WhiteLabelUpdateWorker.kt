/*
 * Applies white-label settings in the background. It parses the JSON from the input data and
 * passes it to CacheUtil.updateWhiteLabel, finishing with empty success data.
 */
package com.renlelin.livestb.launcher.process

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel
import com.renlelin.livestb.launcher.util.CacheUtil
import com.renlelin.livestb.launcher.util.Store
import com.google.gson.Gson

class WhiteLabelUpdateWorker(
    private val context: Context,
    private val params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Store is initialised first, as in the firmware workers: this can run in a fresh process.
        Store.init(context)
        val data = params.inputData.getString(ProcessConstants.KEY_WHITE_LABEL) ?: return Result.Failure(
            workDataOf(ProcessConstants.OUTPUT_DATA_ERROR to ProcessConstants.Error.MISSING_INFO.toString())
        )

        // Only a missing key is turned into a Failure. Exceptions from parsing or from the cache
        // update are not caught here and leave doWork.
        val whiteLabel = Gson().fromJson(data, WhiteLabel::class.java)
        CacheUtil.updateWhiteLabel(context, whiteLabel)
        return Result.Success(Data.EMPTY)
    }
}

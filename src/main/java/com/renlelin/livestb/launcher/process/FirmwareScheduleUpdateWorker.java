/*
 * A WorkManager CoroutineWorker. It hands its application context and worker parameters to the
 * superclass and keeps both in private fields.
 */
package com.renlelin.livestb.launcher.process;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import kotlin.NotImplementedError;
import kotlin.coroutines.Continuation;

public final class FirmwareScheduleUpdateWorker extends CoroutineWorker {
    private final Context context;
    private final WorkerParameters params;

    /**
     * @param appContext      The {@link Context}
     * @param params          Parameters to setup the internal state of this worker
     */
    public FirmwareScheduleUpdateWorker(
        Context appContext,
        WorkerParameters params
    ) {
        // The superclass needs both arguments to link this worker to its WorkManager request. This
        // call must come before the fields are assigned.
        super(appContext, params);
        context = appContext;
        this.params = params;
    }

    @Override
    public Object doWork(Continuation<? super Result> completion) {
        throw new NotImplementedError("An operation is not implemented: Not yet implemented");
    }
}

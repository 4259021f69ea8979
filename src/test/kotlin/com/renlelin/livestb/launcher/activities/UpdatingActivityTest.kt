/*
 * Checks that the updating screen stays open while the WorkManager work it is given is still
 * waiting, and finishes once that work ends, whether the work succeeds or fails. WorkManager runs
 * on a synchronous executor, and each request is held back by a one-hour initial delay, so the
 * screen can be started and checked before the work runs. The test driver then releases the delay.
 * After each step the main looper is idled for 100 ms so the screen can react to the work's new
 * state.
 */
package com.renlelin.livestb.launcher.activities

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.renlelin.livestb.launcher.host.AndroidKeyStoreStandIn
import com.renlelin.livestb.launcher.process.ProcessConstants
import com.renlelin.livestb.launcher.process.WhiteLabelUpdateWorker
import com.renlelin.livestb.launcher.util.Store
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class UpdatingActivityTest {

    @Test
    fun finishesWhenItsWorkSucceedsOrFails() {
        // The screen's fade never ends: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true)
        // With the choreographer paused, a frame comes only every 16 ms of looper clock, so each
        // 100 ms idle runs a bounded number of frames of the endless fade instead of spinning on
        // it.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val context = ApplicationProvider.getApplicationContext<Context>()
        AndroidKeyStoreStandIn.install()
        Store.init(context)
        // SynchronousExecutor runs the worker on the calling thread, so setInitialDelayMet returns
        // only after the work has already ended.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // This white label carries every field with empty or zero values; the Data.EMPTY round
        // gives the worker no input at all.
        val json = """{"name":"MSO","version":1,"logo":"","support":"","screenSaver":"","introVideo":"","disclaimerLines":[]}"""
        // The white-label update succeeds with its white label and fails with none.
        listOf(workDataOf(ProcessConstants.KEY_WHITE_LABEL to json), Data.EMPTY).forEach { input ->
            val work = OneTimeWorkRequestBuilder<WhiteLabelUpdateWorker>()
                .setInputData(input)
                .setInitialDelay(1, TimeUnit.HOURS)
                .build()
            // result.get() blocks until the request is recorded, so the screen can find the work
            // by its id as soon as it starts.
            WorkManager.getInstance(context).enqueue(work).result.get()

            // The screen is told which work to watch by the UUID's string form under "work_id".
            val intent = Intent(context, UpdatingActivity::class.java).putExtra("work_id", work.id.toString())
            val activity = Robolectric.buildActivity(UpdatingActivity::class.java, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The hour's delay is not met yet, so the work has not run and the screen must still
            // be open.
            assertFalse(activity.isFinishing)

            // Releasing the delay runs the worker at once, to success or failure, and the next
            // idle lets the screen see the finished state.
            WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertTrue(activity.isFinishing)
        }
    }
}

/*
 * Builds the schedulers that run work: a system job scheduler backed by the database and
 * configuration, and a constraints scheduler fed by the trackers. Each call creates fresh
 * instances and enables the system job service component before returning. The constraints
 * scheduler and its work launcher share the same processor and task executor, so work started on
 * constraint changes goes through the default processor.
 */
package app.scheduling

import android.content.Context
import androidx.work.Configuration
import androidx.work.Logger
import androidx.work.impl.Processor
import androidx.work.impl.WorkDatabase
import androidx.work.impl.background.systemjob.SystemJobService
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import app.scheduling.SchedulerTags.TAG
import app.scheduling.constraints.ConstraintsScheduler
import app.scheduling.jobs.SystemJobScheduler
import app.util.ComponentUtils

object SchedulersFactory {
    /**
     * Creates Schedulers.
     *
     * @param context               The application [Context]
     * @param configuration               The configuration [Configuration]
     * @param taskExecutor          The TaskExecutor [TaskExecutor]
     * @param database              The WorkDatabase [WorkDatabase]
     * @param trackers              The ConstraintTrackers [Trackers]
     * @param defaultProcessor      The Processor [Processor]
     */
    operator fun invoke(
        context: Context,
        configuration: Configuration,
        taskExecutor: TaskExecutor,
        database: WorkDatabase,
        trackers: Trackers,
        defaultProcessor: Processor
    ): List<Scheduler> {
        val systemJobScheduler = SystemJobScheduler(context, database, configuration)

        // The service component is switched on after the scheduler is created, and the debug line
        // records both steps.
        ComponentUtils.setEnabled(context, SystemJobService::class.java, true)
        Logger.get().debug(TAG, "Created SystemJobScheduler and enabled SystemJobService")
        // The order is fixed: the system job scheduler comes first, then the constraints
        // scheduler.
        return listOf(
            systemJobScheduler,
            ConstraintsScheduler(
                context = context,
                configuration = configuration,
                trackers = trackers,
                processor = defaultProcessor,
                workLauncher = WorkLauncher(defaultProcessor, taskExecutor),
                taskExecutor = taskExecutor
            )
        )
    }
}

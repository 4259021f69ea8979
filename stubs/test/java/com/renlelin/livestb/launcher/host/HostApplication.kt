/*
 * The application the tests and the start run the app in (robolectric.properties): Android's own
 * Application, as the app's manifest names none, plus one repair the host needs between tests.
 * Compose keeps its main-thread dispatcher (AndroidUiDispatcher.Main) and its snapshot notifier
 * (GlobalSnapshotManager) for the whole JVM, while Robolectric clears the main looper after each
 * test: the dispatch a test leaves posted is dropped, and the dispatcher, still marked as having
 * one posted, would never run anything again. Each test starts them afresh, without the work of
 * screens that earlier tests left behind.
 */
package com.renlelin.livestb.launcher.host

import android.app.Application
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

class HostApplication : Application() {

    /**
     * Android's Application.onCreate does nothing. This one also resets Compose's main dispatcher
     * and snapshot notifier once an earlier test has built them.
     */
    override fun onCreate() {
        super.onCreate()
        val main = field(AndroidUiDispatcher::class.java, "Main\$delegate").get(null) as Lazy<*>
        if (!main.isInitialized()) return
        val dispatcher = (main.value as CoroutineContext)[ContinuationInterceptor] as AndroidUiDispatcher
        synchronized(field(AndroidUiDispatcher::class.java, "lock").get(dispatcher)) {
            (field(AndroidUiDispatcher::class.java, "toRunTrampolined").get(dispatcher) as MutableCollection<*>).clear()
            (field(AndroidUiDispatcher::class.java, "toRunOnFrame").get(dispatcher) as MutableCollection<*>).clear()
            field(AndroidUiDispatcher::class.java, "scheduledTrampolineDispatch").setBoolean(dispatcher, false)
            field(AndroidUiDispatcher::class.java, "scheduledFrameDispatch").setBoolean(dispatcher, false)
        }
        // The notifier ran on that dispatcher: the next screen starts a new one.
        val manager = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
        val snapshots = Class.forName("androidx.compose.runtime.snapshots.SnapshotKt")
        val observers = field(snapshots, "globalWriteObservers")
        observers.set(null, (observers.get(null) as List<*>).filterNot { it!!.javaClass.name.startsWith(manager.name) })
        (field(manager, "started").get(null) as AtomicBoolean).set(false)
        (field(manager, "sent").get(null) as AtomicBoolean).set(false)
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
}

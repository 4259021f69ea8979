package app.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pointer.PointerScope

class SessionCollector(private val input: CoroutineScope, private val scope: PointerScope, private val store: DragObserver) {
    suspend fun run(): Job {
        val source = input
        val s = scope
        val st = store

        // UNDISPATCHED runs both bodies at once up to their first suspension, so the press watcher
        // is listening before the drag session starts.
        source.launch(start = CoroutineStart.UNDISPATCHED) { PressWatcher(s, st).run() }
        // Only the drag session job is returned; the press watcher job is not.
        return source.launch(start = CoroutineStart.UNDISPATCHED) { SessionRunner(s, st).run() }
    }
}

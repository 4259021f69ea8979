/*
 * Starts PressWatcher and then SessionRunner as children of the owner scope. Each runs
 * undispatched in the caller until its first suspension.
 */
package app.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pointer.PointerScope

class SessionCollector(private val owner: CoroutineScope, private val input: PointerScope, private val store: DragObserver) {
    suspend fun run(): Job {
        owner.launch(start = CoroutineStart.UNDISPATCHED) { PressWatcher(input, store).run() }
        // Only the SessionRunner job is returned. The PressWatcher job remains a child of owner,
        // so an enclosing coroutineScope waits for both.
        return owner.launch(start = CoroutineStart.UNDISPATCHED) { SessionRunner(input, store).run() }
    }
}

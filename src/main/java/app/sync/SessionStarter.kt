package app.sync

import kotlinx.coroutines.coroutineScope
import pointer.PointerScope

class SessionStarter(private val state: PointerScope, private val scope: DragObserver) {
    suspend fun run() {
        // The collector launches its jobs as children of this scope, so run returns only after
        // both finish.
        coroutineScope { SessionCollector(this, state, scope).run() }
    }
}

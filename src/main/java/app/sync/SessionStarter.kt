/*
 * Opens a child coroutine scope and runs SessionCollector inside it, suspending until both
 * coroutines it launches have finished.
 */
package app.sync

import kotlinx.coroutines.coroutineScope
import pointer.PointerScope

class SessionStarter(private val input: PointerScope, private val store: DragObserver) {
    suspend fun run() {
        coroutineScope { SessionCollector(this, input, store).run() }
    }
}

/*
 * Runs SessionLauncher inside a coroutineScope, so run suspends until every coroutine launched for
 * this pointer input has finished.
 */
package app.sync

import editing.EditorState
import kotlinx.coroutines.coroutineScope
import pointer.PointerScope

class ContextCollector(private val store: DragObserver, private val updater: EditorState) {
    suspend fun run(input: PointerScope) {
        coroutineScope { SessionLauncher(this, input, store, updater).run() }
    }
}

/*
 * Starts drag-session handling and tap handling on the same pointer input as sibling coroutines in
 * the owner scope, so both read gestures concurrently.
 */
package app.sync

import editing.EditorState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import pointer.PointerScope

class SessionLauncher(
    private val owner: CoroutineScope,
    private val input: PointerScope,
    private val store: DragObserver,
    private val updater: EditorState
) {
    suspend fun run() {
        // UNDISPATCHED starts each child at once in the caller, so SessionStarter reaches its
        // first suspension before StateUpdater is launched.
        owner.launch(start = CoroutineStart.UNDISPATCHED) { SessionStarter(input, store).run() }
        owner.launch(start = CoroutineStart.UNDISPATCHED) { StateUpdater(input, updater).run() }
    }
}

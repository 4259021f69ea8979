/*
 * Runs a TapLoop over the pointer input as the block of a coroutineScope, with taps delivered to a
 * TapHandler bound to the editor state.
 */
package app.sync

import editing.EditorState
import gesture.Gestures
import gesture.TapLoop
import kotlinx.coroutines.coroutineScope
import pointer.PointerScope

class StateUpdater(private val input: PointerScope, private val updater: EditorState) {
    suspend fun run() {
        val onTap = TapHandler(updater, 1)
        val noPress = Gestures.NO_PRESS
        coroutineScope(TapLoop(input, null, null, null, onTap, noPress))
    }
}

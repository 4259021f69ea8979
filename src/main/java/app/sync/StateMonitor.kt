/*
 * Reports one press to a DragObserver. onDown is called after the first down, and onUp is called
 * once an event contains no change showing that same pointer still pressed.
 */
package app.sync

import gesture.Gestures
import pointer.EventPass
import pointer.EventScope
import pointer.PointerIds

class StateMonitor(private val source: EventScope, private val store: DragObserver) {
    suspend fun run() {
        val down = Gestures.awaitDown(source)
        @Suppress("UNUSED_VARIABLE")
        val position = down.position
        store.onDown()
        // The first event after the down is awaited before any check, so the down event itself
        // cannot end the loop.
        var event = source.awaitEvent(EventPass.Main)
        // Keep reading events while the pointer that went down is still pressed.
        while (true) {
            val changes = event.changes
            var stillDown = false
            // Changes from other pointers are ignored. For example, with down id 3, an event
            // holding id 3 unpressed and id 5 pressed counts as a release.
            for (i in 0 until changes.size) {
                val change = changes[i]
                if (PointerIds.same(change.id, down.id) && change.pressed) {
                    stillDown = true
                    break
                }
            }
            if (!stillDown) {
                break
            }
            event = source.awaitEvent(EventPass.Main)
        }
        // Reached only through the break above; if awaiting an event throws, onUp is not called.
        store.onUp()
    }
}

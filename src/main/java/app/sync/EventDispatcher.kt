/*
 * Adapts one untyped event callback to a DragObserver. Kind 0 reports a drag start at a packed
 * point, and any other kind reports a drag step with the pointer's position delta.
 */
package app.sync

import geometry.Point
import pointer.PointerChange
import support.Changes

class EventDispatcher(private val store: DragObserver, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(event: Any?) {
        when (kind) {
            0 -> store.onStart((event as Point).packed)
            else -> {
                val realEvent = event as PointerChange
                store.onDrag(Changes.positionDelta(realEvent, false))
                // The change is consumed after the observer has received the delta.
                realEvent.consume()
            }
        }
    }
}

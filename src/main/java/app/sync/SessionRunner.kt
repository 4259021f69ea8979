/*
 * Connects a DragObserver to a DragLoop. Start events go through EventDispatcher, stop and cancel
 * through LifecycleCallback, and drag steps through ObserverCallback. The loop is then passed with
 * the pointer input to EachGesture.run.
 */
package app.sync

import callbacks.ObserverCallback
import gesture.DragConstants
import gesture.DragLoop
import gesture.EndAdapter
import gesture.StartAdapter
import gesture.TouchPolicy
import pointer.PointerScope
import tasks.EachGesture

class SessionRunner(private val input: PointerScope, private val store: DragObserver) {
    suspend fun run() {
        val onStart = EventDispatcher(store, 0)
        val onStop = LifecycleCallback(store, 0)
        val onCancel = LifecycleCallback(store, 1)
        val onDrag = ObserverCallback(7, store)
        @Suppress("UNUSED_VARIABLE")
        val threshold = DragConstants.threshold
        val startAdapter = StartAdapter(0, onStart)
        val endAdapter = EndAdapter(onStop, 0)
        val policy = TouchPolicy.INSTANCE
        val overshoot = kotlin.jvm.internal.w_2()
        val loop = DragLoop(policy, overshoot, null, startAdapter, onDrag, onCancel, endAdapter, null)
        // run returns only when EachGesture.run returns or throws.
        EachGesture.run(input, loop)
    }
}

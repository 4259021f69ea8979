/*
 * Forwards a no-argument callback to DragObserver.onStop when kind is 0, and to onCancel for any
 * other kind.
 */
package app.sync

class LifecycleCallback(private val store: DragObserver, private val kind: Int) : () -> Unit {
    override operator fun invoke() {
        when (kind) {
            0 -> store.onStop()
            else -> store.onCancel()
        }
    }
}

package app.lazylist

import androidx.compose.runtime.State
import kotlin.jvm.internal.PropertyReference0Impl

/**
 * Bound property reference that reads the value of a [State] receiver.
 */
class StateValueReference(
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : PropertyReference0Impl(receiver, owner, name, signature, flags) {
    /**
     * Reads the current value on every call, so a snapshot read is recorded wherever this
     * reference is evaluated.
     */
    override fun get(): Any? = (receiver as State<*>).value
}

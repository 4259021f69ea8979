/*
 * A bound property reference whose value is the simple class name of its receiver.
 */
package app.reflect

import kotlin.jvm.internal.PropertyReference0Impl

class SimpleNameProperty(
    receiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
) : PropertyReference0Impl(receiver, owner, name, signature, flags) {

    override fun get(): Any? = receiver.javaClass.simpleName
}

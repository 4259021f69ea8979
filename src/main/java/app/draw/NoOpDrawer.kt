/*
 * A four-argument function that ignores every argument and returns Unit; INSTANCE is a shared
 * four-arity copy.
 */
package app.draw

import kotlin.jvm.internal.Lambda

class NoOpDrawer(arity: Int) : Lambda<Any?>(arity), Function4<Any?, Any?, Any?, Any?, Any?> {
    override fun invoke(arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?): Any =
        Unit

    companion object {
        @JvmField
        val INSTANCE: NoOpDrawer = NoOpDrawer(4)
    }
}

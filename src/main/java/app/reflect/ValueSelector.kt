/*
 * A two-argument function in which mode picks the result. Mode 0 returns the first argument, mode
 * 1 passes it to ValueChecks.check and returns null, and other modes cast it to Selected. The
 * second argument is never used.
 */
package app.reflect

import app.util.ValueChecks
import kotlin.jvm.internal.Lambda

class ValueSelector(@JvmField val mode: Int) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {

    override fun invoke(arg0: Any?, arg1: Any?): Any? = when (mode) {
        0 -> arg0
        1 -> {
            ValueChecks.check(arg0)
            null
        }
        else -> {
            arg0 as Selected
        }
    }

    companion object {
        @JvmField
        val ZERO: ValueSelector = ValueSelector(0)

        @JvmField
        val ONE: ValueSelector = ValueSelector(1)

        @JvmField
        val TWO: ValueSelector = ValueSelector(2)
    }
}

/*
 * Forwards a stored key, argument and flags to one of three target types picked by kind. The
 * untyped invoke casts its inputs and delegates to the typed one.
 */
package app.compose.lambda

class ComposeCallLambda(val target: a0.v_2?, val key: Int, val arg: Any?, val flags: Int, val kind: Int) : kotlin.jvm.internal.l_2(2), fb.e_2 {
    override fun invoke(p1: Any, p2: Any): Any? {
        invoke(p1 as o0.o_2, (p2 as Number).toInt())
        return sa.v_2.a
    }

    // kind selects which item provider type renders the item at key
    fun invoke(composer: o0.o_2, i: Int) {
        // Every branch passes flags with the lowest bit set, and any kind other than 0 or 1 takes
        // the last branch.
        when (kind) {
            0 -> (target as m_2).e(key, arg, composer, o0.v_2.I(flags or 1))
            1 -> (target as g7.m_2).e(key, arg, composer, o0.v_2.I(flags or 1))
            else -> (target as i7.h_2).e(key, arg, composer, o0.v_2.I(flags or 1))
        }
    }
}

/*
 * Builds a result from the source's current value, chosen by kind: wrapping it, invoking it,
 * casting it, copying a field, or filtering a list.
 */
package app.compose.lambda

class NodeFactory(val source: o0.s3_2<*>, val kind: Int) : kotlin.jvm.internal.l_2(0), fb.a_2 {
    override fun invoke(): Any? = when (kind) {
        0 -> i_2(source.value as fb.c_2)
        1 -> (source.value as fb.a_2).invoke() as a0.v_2
        2 -> source.value as Boolean
        3 -> g1.c_2((source.value as g1.c_2).a)
        4 -> {
            // This field read's result is discarded; otherwise this branch matches kind 3.
            i0.k0.a
            g1.c_2((source.value as g1.c_2).a)
        }
        // keeps only entries whose destination uses the "composable" navigator
        5 -> (source.value as List<n6.i_2>).filter { it.v.u == "composable" }
        6 -> g7.i_2(source.value as fb.c_2)
        else -> i7.r_2(source.value as fb.c_2)
    }
}

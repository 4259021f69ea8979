/*
 * Adapts a three-argument function into a measure call on the provider. It adds fixed offsets to
 * the incoming width and height before passing them through the constraint functions.
 */
package app.compose.lambda

import w1.o0_2

class MeasureLambda(val provider: a0.z_2?, val constraints: Long, val offsetX: Int, val offsetY: Int, val kind: Int) : kotlin.jvm.internal.l_2(3), fb.f_2 {
    // measures with the size grown by the offsets and clamped to the constraints
    fun measure(width: Int, height: Int, c: fb.c_2?): o0_2? {
        // u1 is a static value passed through unchanged as the third argument.
        val u1 = ta.u_2.u
        val constrainedWidth = wa.h_2.c0(width + offsetX, constraints)
        val constrainedHeight = wa.h_2.b0(height + offsetY, constraints)
        return (provider as a0.a0_2).v.y(constrainedWidth, constrainedHeight, u1, c)
    }

    override fun invoke(p1: Any, p2: Any, p3: Any?): Any? = measure((p1 as Number).toInt(), (p2 as Number).toInt(), p3 as fb.c_2?)
}

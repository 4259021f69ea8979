/*
 * Stores the arguments for one of two layout calls and replays them when invoked with a composer.
 * Each constructor fixes kind at 0 or 1 and stores params and slots in loosely typed fields. The
 * typed invoke casts those fields back to the types that constructor took, so kind and the stored
 * types must agree, or a ClassCastException follows. The untyped invoke converts its second
 * argument to an Int, which the typed invoke then ignores.
 */
package app.compose.lambda

import w.v0_2
import w.z1_2
import y.p0_2

class ContentLambda : kotlin.jvm.internal.l_2, fb.e_2 {
    val kind: Int
    val modifierState: a1.q_2?
    val params: z1_2?
    val enabled: p0_2?
    val pressed: Boolean
    val hovered: Boolean
    val index: Int
    val style: a1.c_2?
    val config: y.h_2?
    val shape: a1.d_2?
    val tint: y.f_2?
    val content: fb.c_2?
    val changedBits: Int
    /**
     * changedBits is passed with its lowest bit set, defaultBits goes through the same conversion
     * unaltered, and lastBits is passed as is.
     */
    val defaultBits: Int
    val lastBits: Int
    /**
     * Holds a v0_2 when kind is 0, or an f7.a_2 when kind is 1.
     */
    val slots: Any?
    val extra: Boolean

    /**
     * Sets kind 1; in this signature extra and index come before slots, the reverse of the other
     * constructor.
     */
    constructor(
        modifierState: a1.q_2?,
        params: i7.c0_2?,
        enabled: p0_2?,
        pressed: Boolean,
        hovered: Boolean,
        extra: Boolean,
        index: Int,
        slots: f7.a_2?,
        style: a1.c_2?,
        config: y.h_2?,
        shape: a1.d_2?,
        tint: y.f_2?,
        content: fb.c_2?,
        changedBits: Int,
        defaultBits: Int,
        lastBits: Int
    ) : super(2) {
        kind = 1
        this.modifierState = modifierState
        this.params = params
        this.enabled = enabled
        this.pressed = pressed
        this.hovered = hovered
        this.extra = extra
        this.index = index
        this.slots = slots
        this.style = style
        this.config = config
        this.shape = shape
        this.tint = tint
        this.content = content
        this.changedBits = changedBits
        this.defaultBits = defaultBits
        this.lastBits = lastBits
    }

    /**
     * Sets kind 0; here slots comes before extra and index.
     */
    constructor(
        modifierState: a1.q_2?,
        params: h0_2?,
        enabled: p0_2?,
        pressed: Boolean,
        hovered: Boolean,
        slots: v0_2?,
        extra: Boolean,
        index: Int,
        style: a1.c_2?,
        config: y.h_2?,
        shape: a1.d_2?,
        tint: y.f_2?,
        content: fb.c_2?,
        changedBits: Int,
        defaultBits: Int,
        lastBits: Int
    ) : super(2) {
        kind = 0
        this.modifierState = modifierState
        this.params = params
        this.enabled = enabled
        this.pressed = pressed
        this.hovered = hovered
        this.slots = slots
        this.extra = extra
        this.index = index
        this.style = style
        this.config = config
        this.shape = shape
        this.tint = tint
        this.content = content
        this.changedBits = changedBits
        this.defaultBits = defaultBits
        this.lastBits = lastBits
    }

    override fun invoke(p1: Any, p2: Any): Any? {
        invoke(p1 as o0.o_2, (p2 as Number).toInt())
        // Returns the same value on every call, whatever the inputs.
        return sa.v_2.a
    }

    // kind tells which constructor was used and so which layout function to call
    fun invoke(composer: o0.o_2, i: Int) {
        // Any kind other than 0 goes to the second call.
        when (kind) {
            // The argument order follows each constructor: slots comes right after hovered here,
            // but after index in the other call.
            0 -> kotlin.jvm.internal.k_2.g(
                modifierState,
                params as h0_2,
                enabled,
                pressed,
                hovered,
                slots as v0_2,
                extra,
                index,
                style,
                config,
                shape,
                tint,
                content,
                composer,
                o0.v_2.I(changedBits or 1),
                o0.v_2.I(defaultBits),
                lastBits
            )
            else -> za.a_2.k(
                modifierState,
                params as i7.c0_2,
                enabled,
                pressed,
                hovered,
                extra,
                index,
                slots as f7.a_2,
                style,
                config,
                shape,
                tint,
                content,
                composer,
                o0.v_2.I(changedBits or 1),
                o0.v_2.I(defaultBits),
                lastBits
            )
        }
    }
}

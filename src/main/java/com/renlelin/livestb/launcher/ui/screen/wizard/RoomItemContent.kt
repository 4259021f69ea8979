/*
 * Renders one room entry of the wizard's room list. invoke builds a layout whose modifier carries
 * a focus callback, then fills it with two composable lambdas: a bordered card from
 * roomLabelContent, which nests the picture from roomImageContent, and a label area from
 * roomSelectedContent. The selectedIndex and selectedRoom holders are state shared across items.
 * roomFocusAction writes them when an item gains focus. Later compositions read them to pick the
 * label branch and to decide which item gets the focusRequester modifier.
 */
package com.renlelin.livestb.launcher.ui.screen.wizard

import a1.n_2
import androidx.compose.ui.focus.FocusState
import com.renlelin.livestb.launcher.R
import com.renlelin.livestb.launcher.util.ifElse
import d0.g_2
import f1.r_2
import g2.j0
import app.lazylist.i0_2
import h1.u_2
import j7.u0_2
import j7.v0_2
import j7.w0_2
import l2.c0_2
import o0.k1_2
import o0.n1_2
import o0.o_2
import o0.t_2
import r2.j_2
import wa.h_2
import za.a_2

/**
 * Constructor values are captured once per instance. Five of them serve as keys for the cached
 * focus callback. roomLabels must have an entry at index for the selected branch to render.
 */
internal class RoomItemContent(
    private val tag: String,
    private val room: String,
    private val selectedIndex: k1_2,
    private val index: Int,
    private val selectedRoom: n1_2,
    private val focusRequester: r_2,
    private val roomLabels: Array<String>,
) : (i0_2, o_2, Int) -> Unit {
    override fun invoke(
        item: i0_2,
        composer: o_2,
        changed: Int,
    ) {
        // Only bits 0x01, 0x10 and 0x40 are tested. When they equal exactly 0x10 and composer.F()
        // returns true, only composer.U() runs and no layout is emitted.
        if ((changed and 0x51) == 16 && (composer as t_2).F()) {
            composer.U()
        } else {
            val composerImpl = composer as t_2
            val padded = androidx.compose.foundation.layout.a_2.n(n_2.b, 8f, 10f, 8f, 0f)

            // The focus callback is rebuilt only when one of its inputs changed
            var keysChanged = false
            // focusRequester and roomLabels are not part of this check, so changing only those
            // keeps the previously stored callback.
            for (key in arrayOf<Any?>(tag, room, selectedIndex, index, selectedRoom)) {
                keysChanged = keysChanged or composerImpl.g(key)
            }
            var focusAction = composerImpl.P()
            // A stored value identical to o0.n_2.u also forces a new callback, even when every
            // g(key) call returned false. The new callback is stored with j0 for later
            // compositions.
            if (keysChanged || focusAction === o0.n_2.u) {
                focusAction = roomFocusAction(tag, room, index, selectedIndex, selectedRoom)
                composerImpl.j0(focusAction)
            }

            // The unchecked cast relies on this slot only ever receiving roomFocusAction results
            // through j0. The focusRequester modifier is handed to ifElse together with the test
            // getSelectedRoom(selectedRoom) == room, tying it to the item that matches the shared
            // selection.
            @Suppress("UNCHECKED_CAST")
            val modifier =
                androidx.compose.ui.focus.a_2.w(padded, focusAction as (FocusState) -> Unit).ifElse(
                    getSelectedRoom(selectedRoom) == room,
                    androidx.compose.ui.focus.a_2.l(n_2.b, focusRequester),
                )

            // Box layout holding the room card and its label
            val measurePolicy = y.o_2.e(a1.b_2.u, false)
            // Captured before the node is started so it can be compared with P() further down.
            val compositeKeyHash = composerImpl.P
            val localMap = composerImpl.n()
            val materialized = w7.f_2.V0(composerImpl, modifier)
            val constructor = y1.k_2.b
            // When composerImpl.a is not an o0.f_2, k_2.H() runs, and a NullPointerException
            // follows if it returns.
            if (composerImpl.a !is o0.f_2) {
                kotlin.jvm.internal.k_2.H()
                throw NullPointerException()
            }
            composerImpl.d0()
            // composerImpl.O chooses between creating the node through m(constructor) and calling
            // m0().
            if (composerImpl.O) {
                composerImpl.m(constructor)
            } else {
                composerImpl.m0()
            }
            o0.v_2.C(composerImpl, measurePolicy, y1.k_2.e)
            o0.v_2.C(composerImpl, localMap, y1.k_2.d)
            val setCompositeKeyHash = y1.k_2.f
            // The hash is written when O is true or when P() differs from the captured value;
            // otherwise the write is skipped.
            if (composerImpl.O || composerImpl.P() != compositeKeyHash) {
                o0.p_2.q(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
            }
            o0.v_2.C(composerImpl, materialized, y1.k_2.c)
            // The card lambda and the label lambda go in as the first two arguments, each wrapped
            // by w0.c_2.b with its own fixed key. The five nulls leave the remaining slots empty,
            // and 54 and 124 are the trailing flag arguments.
            w7.f_2.r(
                w0.c_2.b(composerImpl, 484938992, roomLabelContent(room)),
                w0.c_2.b(composerImpl, 1591711928, roomSelectedContent(index, roomLabels, selectedIndex)),
                null,
                null,
                null,
                null,
                null,
                composerImpl,
                54,
                124,
            )
            // r(true) is the last call of the else branch, after the node and both content lambdas
            // are emitted.
            composerImpl.r(true)
        }
    }

    /**
     * Builds the card. Its shape uses corner g_2.a in all five slots, its border pairs a 2f u_2.c
     * outline with a 2f u_2.f one, and its scale argument is 1.2f.
     */
    private fun roomLabelContent(room: String): (x.l_2, o_2, Int) -> Unit =
        object : (x.l_2, o_2, Int) -> Unit {
            override fun invoke(
                it: x.l_2,
                composer: o_2,
                changed: Int,
            ) {
                var changedFlags = changed
                // Bits 0xe are filled only when the caller left them zero: 4 when g(it) returns
                // true, otherwise 2. Example: changed 16 with g false gives 18, and 18 and 0x5b is
                // still 18, so the F() check then decides whether to skip.
                if ((changedFlags and 0xe) == 0) {
                    changedFlags =
                        changedFlags or
                        (
                            if ((composer as t_2).g(it)) {
                                4
                            } else {
                                2
                            }
                        )
                }
                if ((changedFlags and 0x5b) == 18 && (composer as t_2).F()) {
                    composer.U()
                } else {
                    val colors = j7.q_2.b(u_2.b, u_2.d, composer, 390, 250)
                    val corner = g_2.a
                    val shape = j7.t_2(corner, corner, corner, corner, corner)
                    val focusedBorder = j7.b_2(androidx.compose.foundation.a_2.a(2f, u_2.f), corner)
                    val border =
                        j7.q_2.a(
                            j7.b_2(androidx.compose.foundation.a_2.a(2f, u_2.c), corner),
                            focusedBorder,
                            composer,
                            28,
                        )
                    val scale = j7.q_2.c(1.2f, 29)
                    // The first argument is an empty lambda. The last flag argument keeps bits 0xe
                    // of changedFlags and adds 0x30; for flags 18 that is 2 or 48, giving 50.
                    j7.r0_2.a(
                        { },
                        null,
                        null,
                        false,
                        0f,
                        shape,
                        colors,
                        scale,
                        border,
                        null,
                        it,
                        w0.c_2.b(composer, 19090481, roomImageContent(room)),
                        composer,
                        6,
                        changedFlags and 0xe or 0x30,
                        542,
                    )
                }
            }
        }

    /**
     * The image URL is built by inserting room as is before a -n.png suffix, and
     * R.drawable.room_place_holder is passed alongside it.
     */
    private fun roomImageContent(room: String): (y.s_2, o_2, Int) -> Unit =
        object : (y.s_2, o_2, Int) -> Unit {
            override fun invoke(
                scope: y.s_2,
                composer: o_2,
                changed: Int,
            ) {
                if ((changed and 0x51) == 16 && (composer as t_2).F()) {
                    composer.U()
                } else {
                    h_2.f(
                        "http://images.example/i/$room-n.png",
                        a_2.q2(R.drawable.room_place_holder, composer),
                        3,
                        composer,
                    )
                }
            }
        }

    private fun roomSelectedContent(
        index: Int,
        roomLabels: Array<String>,
        selectedIndex: k1_2,
    ): (o_2, Int) -> Unit =
        object : (o_2, Int) -> Unit {
            override fun invoke(
                composer: o_2,
                changed: Int,
            ) {
                // Here bits 0x1, 0x2 and 0x8 are tested, and skipping needs them to equal exactly
                // 2.
                if ((changed and 0xb) == 2 && (composer as t_2).F()) {
                    composer.U()
                } else if (getSelectedIndex(selectedIndex) == index) {
                    val composerImpl = composer as t_2
                    // Each branch opens a group with its own fixed key through a0 and closes it
                    // with r(false).
                    composerImpl.a0(-545304552)
                    androidx.compose.foundation.layout.a_2.b(
                        androidx.compose.foundation.layout.c_2.e(n_2.b, 14f),
                        composerImpl,
                    )
                    // Only the selected item reaches this lookup. index must lie within
                    // roomLabels, or an ArrayIndexOutOfBoundsException is thrown.
                    val label = roomLabels[index]
                    val labelModifier = androidx.compose.foundation.layout.c_2.e(n_2.b, 24f)
                    val typography = (composerImpl.l(w0_2.a) as v0_2).l
                    val style =
                        j0.a(
                            0,
                            16646137,
                            0L,
                            w7.f_2.v0(9),
                            0L,
                            w7.f_2.v0(10),
                            null,
                            typography,
                            null,
                            c0_2.B,
                            null,
                        )
                    u0_2.b(
                        label,
                        labelModifier,
                        u_2.f,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        j_2(3),
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style,
                        composerImpl,
                        432,
                        0,
                        65016,
                    )
                    composerImpl.r(false)
                } else {
                    val composerImpl = composer as t_2
                    composerImpl.a0(-545303654)
                    // 38f equals the 14f plus 24f passed in the selected branch, so both branches
                    // hand the same total to c_2.e.
                    androidx.compose.foundation.layout.a_2.b(
                        androidx.compose.foundation.layout.c_2.e(n_2.b, 38f),
                        composerImpl,
                    )
                    composerImpl.r(false)
                }
            }
        }

    /**
     * Writes happen only when focus is gained. Losing focus leaves both holders unchanged, so they
     * keep the last focused item. For example, focusing index 3 with room B sets index 3 first,
     * then room B.
     */
    private fun roomFocusAction(
        tag: String,
        room: String,
        index: Int,
        selectedIndex: k1_2,
        selectedRoom: n1_2,
    ): (FocusState) -> Unit =
        { focusState ->
            if (focusState.isFocused) {
                setSelectedIndex(selectedIndex, index)
                setSelectedRoom(selectedRoom, room)
            }
        }
}

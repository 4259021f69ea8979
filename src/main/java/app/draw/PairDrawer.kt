/*
 * Turns a board, canvas, column and row call into two handler calls, fill before border, with
 * variant choosing the normal or alternate pair.
 */
package app.draw

import app.canvas.Canvas
import kotlin.jvm.internal.Lambda

class PairDrawer(
    @JvmField val handlers: Handlers,
    @JvmField val variant: Int,
) : Lambda<Any?>(4), Function4<Any?, Any?, Any?, Any?, Any?> {

    fun draw(col: Int, row: Int, board: Board, canvas: Canvas) {
        // Only variant 0 picks the normal pair; any other value, negatives included, picks the
        // alternate pair.
        when (variant) {
            0 -> {
                handlers.fillHandler(board, canvas, col, row)
                handlers.borderHandler(board, canvas, col, row)
            }
            else -> {
                handlers.altFillHandler(board, canvas, col, row)
                handlers.altBorderHandler(board, canvas, col, row)
            }
        }
    }

    /**
     * Column and row accept any Number and are truncated by toInt, so 2.7 becomes 2.
     */
    override fun invoke(arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?): Any {
        val board = arg0 as Board
        val canvas = arg1 as Canvas
        draw((arg2 as Number).toInt(), (arg3 as Number).toInt(), board, canvas)
        return Unit
    }
}

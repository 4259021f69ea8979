/*
 * Draws one board square at a pixel offset, as a four-argument function taking column, row, square
 * and a canvas. A square with a source is drawn through that source, and the source's drawn flag
 * blocks later draws of it and of every square sharing it, so a redraw needs that flag cleared
 * first.
 */
package app.draw

import app.board.Square
import app.board.SquareKind
import app.canvas.Canvas
import app.sync.ColorFunction
import kotlin.jvm.internal.Lambda

class SquareDrawer(
    @JvmField val offsetX: Int,
    @JvmField val offsetY: Int,
    @JvmField val board: Board,
    @JvmField val canvas: Canvas,
) : Lambda<Any?>(4), Function4<Any?, Any?, Any?, Any?, Any?> {

    override fun invoke(arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?): Any {
        val col = (arg0 as Number).toInt()
        val row = (arg1 as Number).toInt()
        val sq = arg2 as Square
        val cvs = arg3 as Canvas

        // A square that belongs to a larger pattern is drawn once, through its source square.
        val anchor = sq.source ?: sq
        if (anchor.drawn) return Unit

        // The outer branch goes by the visited square's kind, while the layout inside it goes by
        // the anchor's kind.
        val kind = sq.state.kind
        when (kind) {
            SquareKind.SRC, SquareKind.DST -> {
                // Throws if style is null or colorFn is not a ColorFunction.
                val style = board.style!!
                val cf = board.colorFn as ColorFunction
                val baseColor = cf.baseColor
                val highlightColor = cf.highlightColor

                val cs = style.cellSize
                // The tile spans anchor.size cells from the anchor's cell: cellSize 10 and size 5
                // give tileSize 50, and column 3 gives x0 = offsetX + 30.
                val tileSize = cs * anchor.size
                var x0 = offsetX + anchor.column * cs
                var y0 = offsetY + anchor.row * cs

                when (anchor.state.kind) {
                    SquareKind.DST -> {
                        // Fills a one-cell margin around the tile, so cs 10 and tileSize 50 fill
                        // 70 by 70, and then x0 and y0 move in by one cell.
                        canvas.fillRect(x0, y0, 2 * cs + tileSize, 2 * cs + tileSize, baseColor)
                        x0 += cs; y0 += cs
                        val inset = style.inset
                        style.drawFrame(
                            x0 + inset,
                            y0 + inset,
                            tileSize - 2 * inset,
                            tileSize - 2 * inset,
                            highlightColor,
                            cs,
                            canvas,
                        )
                        // Leaves two cells on each side, so tileSize 50 and cs 10 give an inner
                        // side of 10.
                        val inner = tileSize - 4 * cs
                        style.drawSquare(x0 + 2 * cs, y0 + 2 * cs, inner, inner, highlightColor, canvas)
                    }
                    else -> {
                        canvas.fillRect(x0, y0, tileSize, tileSize, baseColor)
                        // Five rows of edges, one cell apart, running down the tile from y0.
                        style.drawEdges(x0, y0, 1, highlightColor, canvas)
                        style.drawEdges(x0, y0 + cs, 4, highlightColor, canvas)
                        style.drawEdges(x0, y0 + 2 * cs, 2, highlightColor, canvas)
                        style.drawEdges(x0, y0 + 3 * cs, 4, highlightColor, canvas)
                        style.drawEdges(x0, y0 + 4 * cs, 1, highlightColor, canvas)
                    }
                }
            }
            else -> {
                // These kinds use the passed column and row directly, added to the offset without
                // scaling by cellSize.
                val style = board.style!!
                val x = offsetX + col
                val y = offsetY + row
                val cf = board.colorFn as ColorFunction
                val baseColor = cf.baseColor
                if (kind == SquareKind.MARGIN) {
                    // MARGIN paints the whole canvas in the base color, whatever the position.
                    canvas.fillRect(0, 0, canvas.width, canvas.height, baseColor)
                } else {
                    // Dark squares take the highlight color, and the side shrinks by inset on each
                    // edge, so cellSize 10 and inset 1 draw 8 by 8 at x + 1.
                    val color = if (sq.dark) cf.highlightColor else baseColor
                    val inset = style.inset
                    val side = style.cellSize - inset * 2
                    style.drawSquare(x + inset, y + inset, side, side, color, canvas)
                }
            }
        }

        // Only reached when something was drawn, because the early return above skips squares
        // already marked.
        anchor.drawn = true
        return Unit
    }
}

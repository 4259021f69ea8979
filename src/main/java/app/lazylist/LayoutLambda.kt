/*
 * Captures every argument of a LazyLayout call so that the call can be repeated later as a
 * (Composer, Int) -> Unit. Each invoke passes the stored values back in the same order and takes
 * only the composer from the caller.
 */
package app.lazylist

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.layout.ScaffoldPadding
import app.layout.alignment
import app.layout.arrangement
import app.scroll.flingBehavior
import app.ui.UiModifier

class LayoutLambda(
    private val modifier: UiModifier,
    private val scrollState: LazyListState,
    private val content: (Composer, Int) -> Unit,
    private val contentPadding: ScaffoldPadding,
    private val reverse: Boolean,
    private val vertical: Boolean,
    private val fillViewport: Boolean,
    private val arrangement: arrangement,
    private val alignment: alignment,
    private val flingBehavior: flingBehavior,
    private val overscroll: (Any?) -> Unit,
    private val changed: Int,
    private val changedFlags: Int,
    private val changedFlags2: Int
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changedInt: Int) {
        // The first flag word gets bit 0 set, and both it and changedFlags pass through
        // updateChangedFlags, while changedFlags2 is forwarded as stored. The argument order must
        // match LazyLayout's parameters.
        LazyLayout(
            modifier,
            scrollState,
            content,
            contentPadding,
            reverse,
            vertical,
            fillViewport,
            arrangement,
            alignment,
            flingBehavior,
            overscroll,
            composer,
            updateChangedFlags(changed or 1),
            updateChangedFlags(changedFlags),
            changedFlags2
        )
    }
}

/*
 * Stores the arguments of a LazyList call so that it can be run again as a (Composer, Int) ->
 * Unit. It replays them in the stored order with the caller's composer.
 */
package app.lazylist

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.layout.ScaffoldPadding
import app.layout.alignment
import app.layout.arrangement
import app.scroll.flingBehavior
import app.ui.UiModifier

class UpdateLambda(
    private val state: State,
    private val modifier: UiModifier,
    private val scrollState: LazyListState,
    private val contentPadding: ScaffoldPadding,
    private val reverse: Boolean,
    private val arrangement: arrangement,
    private val alignment: alignment,
    private val vertical: Boolean,
    private val flingBehavior: flingBehavior,
    private val overscroll: (Any?) -> Unit,
    private val changed: Int,
    private val changedFlags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changedInt: Int) {
        // Only the first flag word is rewritten: bit 0 is set and the result passes through
        // updateChangedFlags, while changedFlags is passed on unchanged.
        LazyList(
            state,
            modifier,
            scrollState,
            contentPadding,
            reverse,
            arrangement,
            alignment,
            vertical,
            flingBehavior,
            overscroll,
            composer,
            updateChangedFlags(changed or 1),
            changedFlags
        )
    }
}

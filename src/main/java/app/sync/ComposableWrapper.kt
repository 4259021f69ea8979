/*
 * Captures the arguments for one call to k_2.b and replays them, with the supplied composer, each
 * time the instance is invoked as a composable lambda.
 */
package app.sync

import recompose.ChangeFlags
import recompose.ComposeContext
import text.Style
import ui.Decoration

class ComposableWrapper(
    private val name: String,
    private val modifier: Decoration,
    private val font: Style,
    private val onAction: (Any?) -> Any?,
    private val size: Int,
    private val wrap: Boolean,
    private val maxCount: Int,
    private val minCount: Int,
    private val changed: Int,
    private val defaults: Int
) : (ComposeContext, Int) -> Unit {
    /**
     * changedFlags is unused; the captured changed mask gets its lowest bit set before
     * ChangeFlags.update, while defaults is passed as captured.
     */
    override fun invoke(composer: ComposeContext, changedFlags: Int) {
        kotlin.jvm.internal.k_2.b(
            name, modifier, font, onAction, size, wrap, maxCount, minCount, composer,
            ChangeFlags.update(changed or 1), defaults
        )
    }
}

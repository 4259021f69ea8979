// Small stand-in for androidx.tv.foundation (tv-foundation, not served by any registry):
// only the members the app's screens call.
package androidx.tv.foundation

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * Where a lazy list keeps the item that takes focus: its leading edge at [parentFraction] of the
 * list's size, less [childFraction] of the item's own size.
 */
class PivotOffsets(val parentFraction: Float = 0.3f, val childFraction: Float = 0f) {
    @OptIn(ExperimentalFoundationApi::class)
    internal val bringIntoViewSpec = object : BringIntoViewSpec {
        override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
            val target = parentFraction * containerSize - childFraction * size
            // an item that fits but would pass the end is kept wholly in view
            val leading = if (size <= containerSize && containerSize - target < size) containerSize - size else target
            return offset - leading
        }
    }
}

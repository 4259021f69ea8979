/*
 * Holds a lazy list's scroll position and scroll flags and exposes them as a ScrollableState. All
 * scrolling goes to the inner scrollableState, which passes deltas to onScrollDelta. scroll holds
 * mutex around that delegation, but dispatchRawDelta does not. resolveIndex keeps the stored index
 * in line with its item's key, and Saver keeps index and offset across a saved-state restore.
 */
package app.lazylist

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.layout.Remeasurement
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class LazyListState(
    firstVisibleItemIndex: Int = 0,
    firstVisibleItemScrollOffset: Int = 0
) : ScrollableState {

    val scrollPosition = LazyListScrollPosition(firstVisibleItemIndex, firstVisibleItemScrollOffset)

    /**
     * Structural equality means that writing a value equal to the current one does not invalidate
     * readers.
     */
    val itemsState = mutableStateOf<Any?>(EmptyItems, structuralEqualityPolicy())

    /**
     * With 16 extra slots and DROP_OLDEST, emitting never suspends: once the buffer is full, the
     * oldest buffered value is dropped.
     */
    private val interactionFlow = MutableSharedFlow<Any?>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    var scrollDelta by mutableIntStateOf(0)

    var isFirstMeasure = true

    val scrollableState = ScrollableState { delta -> onScrollDelta(delta) }

    val isEnabled = true

    var lastKnownIndex = -1

    val pinnedItems = PinnedItemsList(arrayOfNulls<PinnedItem>(16))

    val lookaheadListener = LookaheadListener(this, 1)

    val mutex = LazyMutex()

    val layoutInfoState = mutableStateOf<(Int) -> List<Any?>>({ emptyList() }, structuralEqualityPolicy())

    val itemProvider = LazyItemProvider()

    val scrollMutex = ScrollMutex()

    val snapshotStore = SnapshotStore()

    val canScrollBackwardState = mutableStateOf(false, structuralEqualityPolicy())

    val canScrollForwardState = mutableStateOf(false, structuralEqualityPolicy())

    val prefetchState = PrefetchState(null, null)

    var pendingScroll = 0f

    var needsRemeasure = false

    var remeasurement: Remeasurement? = null

    override val canScrollBackward: Boolean
        get() = canScrollBackwardState.value

    override val canScrollForward: Boolean
        get() = canScrollForwardState.value

    override val isScrollInProgress: Boolean
        get() = scrollableState.isScrollInProgress

    /**
     * Takes the state's own mutex before it hands the scroll to the inner scrollable state, and
     * releases it when the scroll ends.
     */
    override suspend fun scroll(
        scrollPriority: MutatePriority,
        block: suspend ScrollScope.() -> Unit
    ) {
        mutex.lock()
        // The finally block releases mutex whether block returns, throws or the coroutine is
        // cancelled.
        try {
            scrollableState.scroll(scrollPriority, block)
        } finally {
            mutex.unlock()
        }
    }

    override fun dispatchRawDelta(delta: Float): Float {
        return scrollableState.dispatchRawDelta(delta)
    }

    /**
     * Uses the stored key to correct index after items move. With key "b", 3 items and index 5,
     * the index is out of range, so getIndex("b") gives 1. The position then becomes 1 with 5 as
     * its source, and 1 is returned. If there is no key, the list is empty or the key is not found
     * (-1), index comes back unchanged and nothing is written.
     */
    fun resolveIndex(itemProvider: LazyItemProviderInterface, index: Int): Int {
        val key = scrollPosition.key
        val itemCount = itemProvider.itemCount
        var resultIndex = index
        if (key != null && itemCount != 0) {
            val keyMatches = index < itemCount && key == itemProvider.getKey(index)
            if (!keyMatches) {
                val foundIndex = itemProvider.getIndex(key)
                if (foundIndex != -1) resultIndex = foundIndex
            }
        }
        if (index != resultIndex) {
            scrollPosition.setIndex(resultIndex)
            scrollPosition.setIndexSource(index)
        }
        return resultIndex
    }

    companion object {
        /**
         * save and restore must agree on order. SelectorLambda.saveState returns [index, offset]
         * read from its second argument, the state, and restore reads it[0] as index and it[1] as
         * offset.
         */
        @Suppress("UNCHECKED_CAST")
        val Saver: Saver<LazyListState, *> = listSaver(
            save = SelectorLambda.saveState as SaverScope.(LazyListState) -> List<Int>,
            restore = { LazyListState(it[0], it[1]) }
        )
    }
}

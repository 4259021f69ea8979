/*
 * Turns an initial and target item pair into an item state, keeping a per-id progress count in a
 * shared cache. Pairs whose initial item is in the keys get position, offset and size from the
 * injected providers. Other pairs get an empty placeholder. Progress is read under the initial id
 * and written under the target id, so successive calls chain.
 */
package app.animation

import app.transition.ItemPair
import app.transition.ItemState
import app.transition.ItemMeasure
import app.transition.EmptyItemLayout
import app.transition.PositionProvider
import app.transition.OffsetProvider
import app.items.ListItem
import app.state.DragState
import app.state.ItemsState

internal class ItemStateMapper(
    private val cache: MutableMap<String, Float>,
    private val order: TransitionOrder,
    private val positionProvider: (ItemPair) -> PositionProvider,
    private val offsetProvider: (ItemPair) -> OffsetProvider,
    private val sizeProvider: (ItemPair) -> ItemMeasure,
    private val keys: ItemsState,
    private val isDragging: DragState,
) : Function1<ItemPair, ItemState> {
    override fun invoke(pair: ItemPair): ItemState {
        return if (pair.initialItem() in keys.value) {
            // An unseen initial id starts at 0 and is recorded at once.
            var progress = cache[(pair.initialItem() as ListItem).id]
                ?: 0f.also { cache[(pair.initialItem() as ListItem).id] = it }
            // A changed item moves one step down when reversed or dragging, otherwise one step up
            if ((pair.initialItem() as ListItem).id != (pair.targetItem() as ListItem).id) {
                progress = if (order.isReversed.value || isDragging.value) progress - 1f
                else progress + 1f
            }
            // Example: the cache holds 2 for the initial id, the ids differ, and the list is
            // neither reversed nor dragging, so 3 is stored under the target id.
            cache[(pair.targetItem() as ListItem).id] = progress
            val position = positionProvider(pair)
            val offset = offsetProvider(pair)
            val size = sizeProvider(pair)
            ItemState(
                position = position,
                offset = offset,
                progress = progress,
                size = size
            )
        } else ItemState(
            position = PositionProvider.NONE,
            offset = OffsetProvider.NONE,
            progress = 0f,
            size = ItemMeasure(
                visible = true,
                layout = EmptyItemLayout.INSTANCE
            )
        )
    }
}

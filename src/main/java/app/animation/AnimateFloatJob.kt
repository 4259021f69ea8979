/*
 * Seeks the animatable to the source's current progress, aiming at the second-to-last entry of the
 * items state.
 */
package app.animation

import app.animation.core.Animatable
import app.state.ProgressValue
import app.state.ItemsState
import app.state.ProgressSource

internal suspend fun animateFloatJob(
    animatable: Animatable,
    itemsState: ItemsState,
    progressSource: ProgressSource
) {
    // Needs at least two entries, or the indexing throws.
    val targetValue = itemsState.value[itemsState.value.size - 2]
    val progress = (progressSource as ProgressValue).progress()
    animatable.seekTo(progress, targetValue)
}

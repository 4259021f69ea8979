/*
 * Drives an animatable from a target value. Positive values seek toward the current target, zero
 * snaps to the given item, and negative values do nothing.
 */
package app.animation

import app.animation.core.Animatable
import app.animation.core.SnapToTargetAction
import app.animation.core.AnimationScope
import app.items.ListItem

internal suspend fun snapToTargetJob(
    targetValue: Float,
    animatable: Animatable,
    targetItem: ListItem
) {
    if (targetValue > 0f) {
        animatable.seekTo(targetValue, animatable.target.value)
    }
    if (targetValue == 0f) {
        val spec = animatable.spec
        // The snap runs only when there is a spec and the current or target item still differs
        // from the given item.
        if (spec != null &&
            (animatable.current.value != targetItem ||
                    animatable.target.value != targetItem)
        ) {
            AnimationScope.runExclusive(
                animatable.context,
                SnapToTargetAction(animatable, targetItem, spec, null)
            )
        }
    }
}

/*
 * Moves an animatable toward a target item. When the current item differs, it runs an exclusive
 * scroll action. Otherwise it animates the scroll progress back to zero through a grid layout
 * callback.
 */
package app.animation

import app.animation.core.Animatable
import app.animation.core.AnimationScope
import app.animation.core.ScrollAction
import app.animation.core.ScrollSpec
import app.animation.core.AnimationUtils
import app.compose.lambdas.GridLayoutLambda
import app.items.ListItem
import kotlinx.coroutines.CoroutineScope

internal suspend fun animateToItemJob(
    scope: CoroutineScope,
    animatable: Animatable,
    targetItem: ListItem,
    scrollSpec: ScrollSpec
) {
    if (animatable.current.value != targetItem) {
        val spec = animatable.spec
        // Without a spec, nothing runs.
        if (spec != null) {
            AnimationScope.runExclusive(
                animatable.context,
                ScrollAction(null, animatable, spec, targetItem, null)
            )
        }
    } else {
        // Divides by one million, so 300,000,000 becomes 300.
        val durationMs = scrollSpec.duration.value.toLong() / 1_000_000
        val progress = animatable.scroll.progress()
        // The tween length scales with the remaining progress: 0.5 of a 300 ms duration gives 150
        // ms.
        val animationSpec =
            AnimationUtils.tween((progress * durationMs).toInt())
        val grid = GridLayoutLambda(scope, animatable, targetItem, 3)
        AnimationUtils.animate(progress, 0f, animationSpec, grid)
    }
}

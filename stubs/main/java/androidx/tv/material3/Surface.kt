// Small stand-in for androidx.tv.material3 (tv-material, not served by any registry): only the
// members the app's screens call, handed on to Compose foundation and material3.
package androidx.tv.material3

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme as M3Theme

/** A border drawn along [shape]. */
class Border(val border: BorderStroke, val shape: Shape) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent), RectangleShape)
    }
}

class ClickableSurfaceShape internal constructor(val shape: Shape)

class ClickableSurfaceColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color
)

class ClickableSurfaceScale internal constructor(val focusedScale: Float)

class ClickableSurfaceBorder internal constructor(val border: Border, val focusedBorder: Border)

/**
 * These defaults cover only the normal and focused states. tv-material's defaults also take
 * pressed, selected and disabled colours and scales.
 */
object ClickableSurfaceDefaults {
    @ReadOnlyComposable
    @Composable
    fun shape(shape: Shape = M3Theme.shapes.medium) = ClickableSurfaceShape(shape)

    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = M3Theme.colorScheme.surface,
        focusedContainerColor: Color = M3Theme.colorScheme.inverseSurface
    ) = ClickableSurfaceColors(
        containerColor, contentColorFor(containerColor),
        focusedContainerColor, contentColorFor(focusedContainerColor)
    )

    fun scale(focusedScale: Float = 1.1f) = ClickableSurfaceScale(focusedScale)

    fun border(border: Border = Border.None, focusedBorder: Border = border) =
        ClickableSurfaceBorder(border, focusedBorder)
}

private val EnterKeys = intArrayOf(KEYCODE_DPAD_CENTER, KEYCODE_ENTER, KEYCODE_NUMPAD_ENTER)

/**
 * A focusable surface: the remote's centre/Enter key clicks it (and is not passed on), and while it
 * holds focus it takes the focused colours, scale and border.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // Only focus is read from the source. Pressed and disabled states, which tv-material's Surface
    // styles and which enabled and onLongClick control there, have no effect in this stub.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val shownScale = if (focused) scale.focusedScale else 1f
    val shownBorder = if (focused) border.focusedBorder else border.border
    CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
        Box(
            modifier = modifier
                .onKeyEvent {
                    if (it.nativeKeyEvent.keyCode !in EnterKeys) return@onKeyEvent false
                    if (it.type == KeyEventType.KeyUp) onClick()
                    true
                }
                .focusable(interactionSource = source)
                .semantics(mergeDescendants = true) { onClick { onClick(); true } }
                .graphicsLayer { scaleX = shownScale; scaleY = shownScale }
                .then(if (shownBorder === Border.None) Modifier else Modifier.border(shownBorder.border, shownBorder.shape))
                .background(if (focused) colors.focusedContainerColor else colors.containerColor, shape.shape)
                .clip(shape.shape),
            propagateMinConstraints = true,
            content = content
        )
    }
}

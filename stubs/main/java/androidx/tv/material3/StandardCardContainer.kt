// Small stand-in for androidx.tv.material3 (tv-material, not served by any registry): only the
// members the app's screens call, handed on to Compose foundation and material3.
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.MaterialTheme as M3Theme

/** An image card with its title centred below it; the card gets the container's interaction source. */
@Composable
fun StandardCardContainer(
    imageCard: @Composable (interactionSource: MutableInteractionSource) -> Unit,
    title: @Composable () -> Unit
) {
    // Takes no subtitle, description or modifier, unlike tv-material's StandardCardContainer.
    val interactionSource = remember { MutableInteractionSource() }
    Column {
        Box { imageCard(interactionSource) }
        Column(Modifier.align(Alignment.CenterHorizontally), horizontalAlignment = Alignment.CenterHorizontally) {
            CompositionLocalProvider(LocalContentColor provides M3Theme.colorScheme.onSurface) {
                ProvideTextStyle(M3Theme.typography.titleMedium, title)
            }
        }
    }
}

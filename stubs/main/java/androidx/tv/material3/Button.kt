// Small stand-in for androidx.tv.material3 (tv-material, not served by any registry): only the
// members the app's screens call, handed on to Compose foundation and material3.
package androidx.tv.material3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme as M3Theme

/** A pill-shaped [Surface] with the TV button colours, growing to 1.1 times its size on focus. */
@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val scheme = M3Theme.colorScheme
    // Takes no enabled flag, unlike tv-material's Button, so it is always clickable.
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { role = Role.Button },
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceColors(
            scheme.onSurface.copy(alpha = 0.8f), scheme.surface, scheme.onSurface, scheme.inverseOnSurface
        )
    ) {
        ProvideTextStyle(M3Theme.typography.labelLarge) {
            Row(
                Modifier.defaultMinSize(minWidth = 58.dp, minHeight = 40.dp).padding(horizontal = 16.dp, vertical = 10.dp),
                Arrangement.Center,
                Alignment.CenterVertically,
                content
            )
        }
    }
}

// Small stand-in for androidx.tv.material3 (tv-material, not served by any registry): only the
// members the app's screens call, handed on to Compose material3.
package androidx.tv.material3

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

@RequiresOptIn(message = "This tv-material API is experimental and likely to change or be removed in the future.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

/**
 * Only typography is given, and it is Compose material3's Typography. tv-material's MaterialTheme
 * returns its own Typography type and also offers colorScheme and shapes.
 */
object MaterialTheme {
    val typography: Typography
        @Composable
        @ReadOnlyComposable
        get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current
) {
    androidx.compose.material3.Text(
        text, modifier, color, fontSize, textAlign = textAlign, lineHeight = lineHeight, style = style
    )
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)
}

// Small stand-in for androidx.tv.foundation (tv-foundation, not served by any registry):
// only the members the app's screens call, handed on to Compose foundation's lazy grid.
package androidx.tv.foundation.lazy.grid

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface TvGridCells : GridCells {
    /** [count] columns of equal width. */
    data class Fixed(private val count: Int) : TvGridCells, GridCells by GridCells.Fixed(count)
}

@Composable
fun TvLazyVerticalGrid(
    columns: TvGridCells,
    modifier: Modifier = Modifier,
    content: LazyGridScope.() -> Unit
) {
    LazyVerticalGrid(columns = columns, modifier = modifier, content = content)
}

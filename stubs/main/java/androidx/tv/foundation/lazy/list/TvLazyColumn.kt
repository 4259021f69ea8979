// Small stand-in for androidx.tv.foundation (tv-foundation, not served by any registry):
// only the members the app's screens call, handed on to Compose foundation's lazy list.
package androidx.tv.foundation.lazy.list

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.tv.foundation.PivotOffsets

/**
 * Gives Compose's LazyListState; tv-foundation has its own TvLazyListState.
 */
@Composable
fun rememberTvLazyListState(): LazyListState = rememberLazyListState()

/** A vertical lazy list that scrolls the focused item to [pivotOffsets]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvLazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberTvLazyListState(),
    pivotOffsets: PivotOffsets = PivotOffsets(),
    content: LazyListScope.() -> Unit
) {
    CompositionLocalProvider(LocalBringIntoViewSpec provides pivotOffsets.bringIntoViewSpec) {
        LazyColumn(modifier = modifier, state = state, content = content)
    }
}

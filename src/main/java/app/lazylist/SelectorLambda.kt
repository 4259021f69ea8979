package app.lazylist

/**
 * A single class stands in for two lambdas, and mode picks which one runs. The shared instances
 * below are the only ones created here.
 */
class SelectorLambda(val mode: Int) : (Any?, Any?) -> Any? {
    companion object {
        val defaultSpan: SelectorLambda = SelectorLambda(0)
        val saveState: SelectorLambda = SelectorLambda(1)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (mode) {
            // Every item spans a single cell
            0 -> ItemSpan(1)
            // Saves the scroll position as index and offset
            else -> {
                // Mode 1 is used as a list saver. The second argument must be a LazyListState, or
                // the cast throws.
                val lazyListState = p2 as LazyListState
                listOf(
                    lazyListState.scrollPosition.index,
                    lazyListState.scrollPosition.offset
                )
            }
        }
    }
}

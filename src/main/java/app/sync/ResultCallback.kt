/*
 * Singleton layout-result callback that ignores the result it receives.
 */
package app.sync

import text.LayoutResult

object ResultCallback : (LayoutResult) -> Unit {
    override fun invoke(result: LayoutResult) {}
}

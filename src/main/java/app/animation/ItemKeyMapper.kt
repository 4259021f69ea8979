/*
 * Maps a list item to its id, which serves as its string key.
 */
package app.animation

import app.items.ListItem

internal object ItemKeyMapper : Function1<ListItem, String> {
    override fun invoke(item: ListItem): String = item.id
}

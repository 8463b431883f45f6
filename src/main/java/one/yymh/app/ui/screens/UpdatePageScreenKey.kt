/*
 * Turns a key function that works on an item into one that works on an index into a fixed list.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

internal class UpdatePageScreenKey(
    private val key: (WorkItem) -> Any,
    private val items: List<WorkItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns a key function of index and item into an index-only key lookup over items.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

private class ToplistItemKey(
    private val key: (Int, WorkItem) -> Any,
    private val items: List<WorkItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/*
 * Turns a per-item key function into an index lookup into items, and an out-of-range index throws.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

internal class HomeItemsKey(
    private val key: (WorkItem) -> Any,
    private val items: List<WorkItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

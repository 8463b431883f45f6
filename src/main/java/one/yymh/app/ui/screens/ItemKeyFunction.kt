/*
 * Turns a list index into a key by applying key to the WorkItem at that position. An index outside
 * items throws.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

private class ItemKeyFunction(
    private val key: (WorkItem) -> Any,
    private val items: List<WorkItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

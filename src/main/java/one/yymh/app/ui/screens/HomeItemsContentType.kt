/*
 * Resolves an index to items[index] and returns contentType of it, and the index must stay within
 * items.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

internal class HomeItemsContentType(
    private val contentType: (WorkItem) -> Any?,
    private val items: List<WorkItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

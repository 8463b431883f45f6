/*
 * Looks up the WorkItem at an index and returns the content type that the supplied contentType
 * function gives for it.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

private class ItemContentTypeFunction(
    private val contentType: (WorkItem) -> Any?,
    private val items: List<WorkItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a content-type function that works on an item into one that works on an index into the
 * list given here.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

internal class UpdatePageScreenContentType(
    private val contentType: (WorkItem) -> Any?,
    private val items: List<WorkItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

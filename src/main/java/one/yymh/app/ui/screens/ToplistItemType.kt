/*
 * Content-type lookup over items that always returns null.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

private class ToplistItemType(
    private val items: List<WorkItem>,
) : (Int) -> Any? {
    // Items have no content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws IndexOutOfBoundsException for an index outside items.
        items[index]
        return null
    }
}

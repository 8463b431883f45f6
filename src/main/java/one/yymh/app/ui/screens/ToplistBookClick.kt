/*
 * Click handler that passes the captured item's id to onOpenBook each time it is invoked.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

internal class ToplistBookClick(
    private val onOpenBook: (Int) -> Unit,
    private val item: WorkItem,
) : () -> Unit {
    override fun invoke() {
        onOpenBook(item.id)
    }
}

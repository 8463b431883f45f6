/*
 * Opens a work with its id, calling the novel opener when isNovel is set and the book opener
 * otherwise.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

private class CategoryItemClick(
    private val item: WorkItem,
    private val onOpenNovel: (Int) -> Unit,
    private val onOpenBook: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (item.isNovel) onOpenNovel(item.id) else onOpenBook(item.id)
    }
}

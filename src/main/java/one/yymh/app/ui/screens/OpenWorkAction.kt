/*
 * Chooses the novel handler when the item is a novel, otherwise the book handler, and calls it
 * with the item's id.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.WorkItem

/** Opens a work with the novel or the book handler, depending on its kind. */
internal class OpenWorkAction(
    private val item: WorkItem,
    private val onOpenNovel: (Int) -> Unit,
    private val onOpenBook: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val open = if (item.isNovel) onOpenNovel else onOpenBook
        open(item.id)
    }
}

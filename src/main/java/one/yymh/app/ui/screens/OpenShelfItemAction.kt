/*
 * Opens a shelf item by its workId, sending novels to onOpenNovel and every other item to
 * onOpenBook.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ShelfItem

internal class OpenShelfItemAction(
    private val item: ShelfItem,
    private val onOpenNovel: (Int) -> Unit,
    private val onOpenBook: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val onOpen = if (item.isNovel) onOpenNovel else onOpenBook
        onOpen(item.workId)
    }
}

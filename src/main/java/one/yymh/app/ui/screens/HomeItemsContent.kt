/*
 * Draws the entry at a given index of items as a GuessRowCard inside a lazy list.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import one.yymh.app.data.WorkItem
import one.yymh.app.ui.components.GuessRowCard

internal class HomeItemsContent(
    private val items: List<WorkItem>,
    private val onOpenBook: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // A tap passes the item's id, not its index, to onOpenBook.
        GuessRowCard(item) { onOpenBook(item.id) }
    }
}

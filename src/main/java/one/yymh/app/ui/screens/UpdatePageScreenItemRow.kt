/*
 * Draws one row of the list as a GuessRowCard, with true as its second argument.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import one.yymh.app.data.WorkItem
import one.yymh.app.ui.components.GuessRowCard

internal class UpdatePageScreenItemRow(
    private val items: List<WorkItem>,
    private val onOpenBook: (WorkItem) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within the items list. The open callback reuses this same item.
        val item = items[index]
        GuessRowCard(item, true) { onOpenBook(item) }
    }
}

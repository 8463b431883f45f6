/*
 * Adds one GuessRowCard per work item to a lazy list, opening items of kind "novel" as novels and
 * all others as books.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember

import one.yymh.app.data.WorkItem
import one.yymh.app.ui.components.GuessRowCard

fun LazyListScope.CategoryScreenItemContent(
    items: List<WorkItem>,
    onOpenNovel: (WorkItem) -> Unit,
    onOpenBook: (WorkItem) -> Unit,
) {
    // Each click lambda is remembered and rebuilt only when the item or a callback changes.
    items(items) { item ->
        val onClick = remember(item, onOpenNovel, onOpenBook) {
            { if (item.isNovel) onOpenNovel(item) else onOpenBook(item) }
        }
        GuessRowCard(item, true, onClick)
    }
}

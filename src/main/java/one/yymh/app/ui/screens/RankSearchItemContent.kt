/*
 * Renders one lazy-list row by looking up the WorkItem at the given index and showing it in a
 * GuessRowCard, with a click handler built by OpenWorkAction from the item and both callbacks.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import one.yymh.app.data.WorkItem
import one.yymh.app.ui.components.GuessRowCard

private class RankSearchItemContent(
    private val items: List<WorkItem>,
    private val onOpenNovel: (Int) -> Unit,
    private val onOpenBook: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The handler is remembered and rebuilt only when the item or a callback changes.
        val click = remember(item, onOpenNovel, onOpenBook) { OpenWorkAction(item, onOpenNovel, onOpenBook) }
        GuessRowCard(item, onClick = click)
    }
}

/*
 * Draws the lazy-list item at a given index as a GuessRowCard for the WorkItem at that position.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import one.yymh.app.data.WorkItem
import one.yymh.app.ui.components.GuessRowCard

internal class RelatedItemContent(
    private val items: List<WorkItem>,
    private val onOpenRelated: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val novel = items[index]
        // The action is remembered per callback and novel, so the card gets the same click object
        // across recompositions until either of them changes.
        val onClick = remember(onOpenRelated, novel) { OpenRelatedAction(onOpenRelated, novel) }
        GuessRowCard(novel, onClick = onClick)
    }
}

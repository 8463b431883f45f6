/*
 * Renders the feedback entry at an index as a notice row with a fixed title and the reply as its
 * excerpt. Every row calls the same onOpenFeedback and passes no item id.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.runtime.Composable
import one.yymh.app.data.FeedbackItem

internal class FeedbackItemContent( private val items: List<*>, private val onOpenFeedback: () -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the element at index is not a FeedbackItem.
        val item = items[index] as FeedbackItem
        NoticeRow(
            icon = Icons.Filled.Email,
            title = "客服回复了你的反馈",
            excerpt = item.reply,
            onClick = onOpenFeedback,
        )
    }
}

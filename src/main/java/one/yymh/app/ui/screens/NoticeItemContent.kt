/*
 * Renders the notice at an index as a row showing its title, excerpt and time text. Tapping the
 * row passes that notice's id to onOpenDetail.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import one.yymh.app.data.NoticeItem

internal class NoticeItemContent(private val items: List<*>, private val onOpenDetail: (id: Int) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // items is untyped, so any other element type here fails with ClassCastException.
        val item = items[index] as NoticeItem
        NoticeRow(
            icon = Icons.Filled.Notifications,
            title = item.title,
            excerpt = item.excerpt,
            time = item.timeText,
            onClick = { onOpenDetail(item.id) },
        )
    }
}

/*
 * Renders the daily-new section as a lazy-list item: a spacer, then a white column with a header
 * whose more action opens the page key "newest" and a three-column grid of data.mzsx whose taps
 * pass a book id to onOpenBook. It has no shuffle control, so it needs no scope or repository.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import one.yymh.app.data.HomePayload
import one.yymh.app.ui.components.SectionHeaderBar

/** 首页 [HomeNewestItem]：每日上新。 */
internal class HomeNewestItem(
    private val onOpenPage: (String) -> Unit,
    private val data: HomePayload,
    private val onOpenBook: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        androidx.compose.foundation.layout.Column(
            Modifier.background(Color.White).padding(bottom = 14.dp)
        ) {
            SectionHeaderBar("每日上新", onAction = { onOpenPage("newest") })
            ThreeColGrid(data.mzsx, onOpenBook = onOpenBook)
        }
    }
}

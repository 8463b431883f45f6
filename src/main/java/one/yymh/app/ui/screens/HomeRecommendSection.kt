/*
 * Draws the home screen's recommendation block: a gap, then a white column with a header bar that
 * opens the "recommend" page and a three-column grid of data.rmtj, whose book taps go to
 * onOpenBook.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import one.yymh.app.data.HomePayload
import one.yymh.app.ui.components.SectionHeaderBar

@Composable
internal fun LazyItemScope.HomeRecommendSection(
    data: HomePayload,
    onOpenPage: (String) -> Unit,
    onOpenBook: (Int) -> Unit,
) {
    // The spacer sits outside the white background, so it leaves an 8dp gap above this section.
    Spacer(Modifier.height(8.dp))
    Column(Modifier.background(Color.White).padding(bottom = 14.dp)) {
        SectionHeaderBar("橙橙重磅力荐") { onOpenPage("recommend") }
        ThreeColGrid(
            items = data.rmtj,
            onOpenBook = onOpenBook,
        )
    }
}

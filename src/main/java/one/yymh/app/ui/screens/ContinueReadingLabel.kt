/*
 * Produces the reading button's label as one line in the palette's primary color, ellipsized when
 * space runs short, and is invoked with the caller's RowScope.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import one.yymh.app.data.WorkDetail
import one.yymh.app.theme.YymhPalette

/**
 * 阅读按钮文本（区分继续阅读与开始阅读）。
 */
internal class ContinueReadingLabel(private val detail: WorkDetail, private val palette: YymhPalette) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Any continueChapterId above zero selects the continue wording; zero or negative selects
        // the start wording.
        Text(
            text = if (detail.continueChapterId > 0) "继续阅读" else "开始阅读",
            color = palette.primary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

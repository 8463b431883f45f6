/*
 * Renders the expand/collapse button text from a shared MutableState that DescriptionItem also
 * holds and flips, so the label recomposes whenever the button is clicked.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import one.yymh.app.theme.YymhPalette

/**
 * 展开/收起文本按钮内容。
 */
internal class ExpandToggleLabel(private val palette: YymhPalette, private val descriptionExpanded: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = if (isDescriptionExpanded(descriptionExpanded)) "收起" else "展开更多",
            color = palette.primary
        )
    }
}

/*
 * Shows the done label in the palette's tag-text colour, inside a row.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import one.yymh.app.theme.YymhPalette

@Composable
internal fun RowScope.ReadingSettingsDoneLabel(palette: YymhPalette) {
    Text("完成", color = palette.tagText)
}

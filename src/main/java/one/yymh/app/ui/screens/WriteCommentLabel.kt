/*
 * Shows a bold comment label in the palette's primary colour, for placement inside a Row.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import one.yymh.app.theme.YymhPalette

@Composable
internal fun RowScope.WriteCommentLabel(
    palette: YymhPalette,
) {
    Text(text = "写评论", color = palette.primary, fontWeight = FontWeight.Companion.Bold)
}

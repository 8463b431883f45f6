/*
 * Renders the previous-chapter text used inside a Row. It only changes color and does not handle
 * taps or disable anything.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import one.yymh.app.data.ComicChapterPayload
import one.yymh.app.theme.YymhPalette

/** Previous-chapter label, grayed out when there is no previous chapter. */
internal class ComicReaderPrevLabel(
    private val payload: ComicChapterPayload,
    private val palette: YymhPalette,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Any prevId above 0 counts as existing: prevId 12 gives the primary color, while 0 or a
        // negative id gives gray.
        Text(
            "上一话",
            color = if (payload.prevId > 0) palette.primary else Color.Gray,
            fontSize = 13.sp,
        )
    }
}

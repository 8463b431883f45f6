/*
 * Shows a chapter's contentError text at 14 sp in a fixed color, ignoring the reader's foreground
 * and font-size settings.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import one.yymh.app.data.NovelChapterPayload

@Composable
internal fun LazyItemScope.NovelContentError(payload: NovelChapterPayload) {
    Text(payload.contentError, color = Color(0xFF9CA3AF), fontSize = 14.sp)
}

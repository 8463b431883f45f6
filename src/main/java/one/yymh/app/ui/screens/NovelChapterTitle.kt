/*
 * Draws a novel chapter heading in a lazy list: the bold title, then an optional word-count line,
 * both tinted from the reader's foreground color.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.NovelChapterPayload

@Composable
internal fun LazyItemScope.NovelChapterTitle(
    payload: NovelChapterPayload,
    fg: Color,
    fontSize: Int,
) {
    // The title size follows the reader setting plus four, so a fontSize of 18 gives 22 sp.
    Text(
        payload.title,
        color = fg,
        fontSize = (fontSize + 4).sp,
        fontWeight = FontWeight.Bold,
    )
    // This line appears only when wordCount is non-null, dimmed to 65% alpha at a fixed 13 sp.
    payload.wordCount?.let {
        Text(
            "$it 字",
            color = fg.copy(alpha = 0.65f),
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

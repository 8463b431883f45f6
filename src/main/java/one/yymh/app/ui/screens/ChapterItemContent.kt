/*
 * Draws one paragraph of items as Text, sized from the shared font-size state, so changing that
 * state re-renders every paragraph.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Renders one paragraph of the chapter text, indented with two ideographic spaces.
 */
@Composable
internal fun LazyItemScope.ChapterItemContent(
    items: List<String>,
    index: Int,
    fg: Color,
    fontSize: MutableIntState,
) {
    val text = items[index]
    // Line height is 1.65 times the font size, so 18 sp text gets 29.7 sp lines.
    Text(
        text = "\u3000\u3000$text",
        color = fg,
        fontSize = fontSize.intValue.sp,
        lineHeight = (fontSize.intValue * 1.65f).sp,
    )
}

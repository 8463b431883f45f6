/*
 * Labels a group of chapters with its 1-based first and last numbers.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import one.yymh.app.data.ChapterItem

@Composable
internal fun RowScope.ChapterRangeLabel(index: Int, rangeSize: Int, chapters: List<ChapterItem>) {
    val s = index * rangeSize + 1
    // The end is clamped to the chapter count: index 2, rangeSize 100 and 250 chapters give
    // 201–250.
    val e = minOf((index + 1) * rangeSize, chapters.size)
    Text("$s–$e", fontSize = 12.sp)
}

/*
 * Fills a row for the range selector with a fixed 12 sp text label, followed by a small 16 dp
 * drop-down arrow icon.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RangeSelectorLabel(
    private val rangeCount: Int
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(text = "\u9009\u533a\u95f4", fontSize = 12.sp)
        // The arrow shows only when there are at least two ranges. With zero or one range, only
        // the text is drawn.
        if (rangeCount > 1) {
            Icon(Icons.Filled.ArrowDropDown, contentDescription = "\u9009\u62e9\u7ae0\u8282\u533a\u95f4", modifier = Modifier.size(16.dp))
        }
    }
}

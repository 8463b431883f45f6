/*
 * Draws one button in a lazy grid of chapter ranges, with the grid index passed in as the range
 * index. The shared selectedRange and showRanges states are read and written only through the
 * readerCatalog helper functions. This means a click changes state that other composables also
 * use.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import one.yymh.app.data.ChapterItem
import one.yymh.app.theme.YymhPalette

internal class RangeButtonItem(
    private val selectedRange: MutableIntState,
    private val palette: YymhPalette,
    private val showRanges: MutableState<Boolean>,
    private val rangeSize: Int,
    private val chapters: List<ChapterItem>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(it: LazyGridItemScope, index: Int) {
        // A button counts as selected when its grid index equals the stored range index, so grid
        // index 0 is the first range.
        val selected = readerCatalogSelectedRange(selectedRange) == index
        // Picking a range selects it and closes the range list
        val onClick = remember(selectedRange, index) {
            { setReaderCatalogSelectedRange(selectedRange, index); setReaderCatalogShowRanges(showRanges, false) }
        }
        // A selected button uses the palette's tag colours. Other buttons get a transparent
        // container and a fixed content colour.
        OutlinedButton(
            onClick = onClick,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (selected) palette.tagBg else Color.Transparent,
                contentColor = if (selected) palette.tagText else Color(0xFF24242B)
            ),
            contentPadding = PaddingValues(horizontal = 4.dp)
        ) {
            // ChapterRangeLabel gets this button's index, the rangeSize and the whole chapter list
            // to build the label.
            ChapterRangeLabel(index, rangeSize, chapters)
        }
    }
}

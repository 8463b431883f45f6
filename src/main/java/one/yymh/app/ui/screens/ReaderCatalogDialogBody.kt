/*
 * Renders the body of a chapter catalog dialog: a header card with the title and chapter total,
 * then one of three states: an empty notice, a grid of range chips, or the chapters of the current
 * range. showRanges is shared state that switches between grid and list. The list button sets it
 * to true, and RangeButtonItem receives it too. reverseOrder is flipped here, but the caller must
 * already have applied it to `ordered`, and must supply start and end that fit it.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import one.yymh.app.data.ChapterItem
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.theme.YymhPalette

@Composable
internal fun ReaderCatalogDialogBody(
    palette: YymhPalette,
    chapters: List<ChapterItem>,
    rangeCount: Int,
    selectedRange: MutableIntState,
    listState: LazyListState,
    ordered: List<ChapterItem>,
    start: Int,
    end: Int,
    chapterId: Int,
    onSelect: (Int) -> Unit,
    comic: Boolean,
    showDetails: Boolean,
    freeWork: Boolean,
    close: () -> Unit,
    title: String,
    showRanges: MutableState<Boolean>,
    rangeSize: Int,
    reverseOrder: MutableState<Boolean>,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(palette.tagBg)
                .padding(start = 12.dp, top = 0.dp, end = 2.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Icon(
                Icons.AutoMirrored.Filled.List,
                contentDescription = null,
                tint = palette.tagText,
            )
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                // While the range grid is open, the header shows a fixed prompt ("select chapter
                // range") instead of the work's title.
                Text(
                    text = if (showRanges.value) "选择章节区间" else title,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = palette.tagText,
                )
                // Counts every chapter, not just the visible range; comic picks the unit word "话"
                // over "章".
                Text("共 ${chapters.size} ${if (comic) "话" else "章"}", fontSize = 12.sp, color = palette.tagText)
            }
            // The button always calls close; only its icon comes from ReaderCatalogCloseIcon, which
            // reads showRanges.
            IconButton(onClick = close) { ReaderCatalogCloseIcon(showRanges) }
        }
        when {
            // Checked first, so an empty catalog shows the notice even when showRanges is true.
            chapters.isEmpty() -> Text("暂无章节目录", fontSize = 13.sp, modifier = Modifier.padding(vertical = 16.dp))
            // Adaptive cells fit as many columns of at least 72dp as the width allows, and
            // heightIn caps the grid so a long catalog scrolls inside the dialog.
            showRanges.value -> LazyVerticalGrid(
                columns = GridCells.Adaptive(72.dp),
                modifier = Modifier.heightIn(max = 340.dp),
                contentPadding = PaddingValues(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each chip gets only its zero-based index; RangeButtonItem works out its own span
                // from rangeSize and chapters.
                items(rangeCount) { RangeButtonItem(selectedRange, palette, showRanges, rangeSize, chapters)(this, it) }
            }
            else -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // start is a zero-based inclusive index and end is exclusive, so start + 1 and
                    // end are the one-based first and last numbers. For example, start = 100 and
                    // end = 150 displays 101–150.
                    Text("章节 ${start + 1}–$end", Modifier.weight(1f), color = Color(0xFF686873), fontSize = 12.sp)
                    TextButton(onClick = { reverseOrder.value = !reverseOrder.value }) { ReverseOrderLabel(reverseOrder)(this) }
                    // With a single range there is nothing to choose, so the picker stays
                    // disabled.
                    TextButton(onClick = { showRanges.value = true }, enabled = rangeCount > 1) {
                        RangeSelectorLabel(rangeCount)(this)
                    }
                }
                HorizontalDivider(color = Color(0xFFEDEDF1))
                LazyColumn(
                    state = listState,
                    modifier = Modifier.heightIn(max = 400.dp),
                    contentPadding = PaddingValues(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // subList needs 0 ≤ start ≤ end ≤ ordered.size, or it throws. When start
                    // equals end, the list is empty.
                    val visibleChapters = ordered.subList(start, end)
                    // Compose requires lazy-list keys to be unique, so duplicate chapter ids would
                    // throw. Keying by id also keeps item identity stable when the order is
                    // reversed.
                    items(visibleChapters.size, key = { visibleChapters[it].id }) { index ->
                        ReaderCatalogItem(visibleChapters, index, chapterId, palette, onSelect, comic, showDetails, freeWork)
                    }
                }
            }
        }
    }
}

internal fun readerCatalogSelectedRange(state: MutableIntState): Int = state.intValue

internal fun setReaderCatalogSelectedRange(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setReaderCatalogShowRanges(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readerCatalogReverseOrder(state: MutableState<Boolean>): Boolean = state.value

/**
 * The chapter catalog as a dialog, in ranges of 50 chapters; it opens on the range holding
 * chapterId. Picking a chapter hands its id to onSelect.
 */
@Composable
internal fun ReaderCatalogDialog(
    chapters: List<ChapterItem>,
    chapterId: Int,
    comic: Boolean,
    showDetails: Boolean,
    freeWork: Boolean,
    title: String,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalYymhPalette.current
    val rangeSize = 50
    val rangeCount = (chapters.size + rangeSize - 1) / rangeSize
    val reverseOrder = remember { mutableStateOf(false) }
    val ordered = if (reverseOrder.value) chapters.reversed() else chapters
    val selectedRange = remember { mutableIntStateOf(maxOf(0, chapters.indexOfFirst { it.id == chapterId }) / rangeSize) }
    val showRanges = remember { mutableStateOf(false) }
    val start = minOf(selectedRange.intValue * rangeSize, chapters.size)
    val end = minOf(start + rangeSize, chapters.size)
    Dialog(onDismissRequest = onDismiss) {
        Box(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White)) {
            ReaderCatalogDialogBody(
                palette, chapters, rangeCount, selectedRange, rememberLazyListState(), ordered, start, end, chapterId, onSelect,
                comic, showDetails, freeWork, { if (showRanges.value) showRanges.value = false else onDismiss() }, title, showRanges, rangeSize, reverseOrder,
            )
        }
    }
}

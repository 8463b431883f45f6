/*
 * Shows a filterable, paged list of comic or novel works, with chip rows for work type, genre and
 * status at the top. Five pieces of Compose state (type, sort index, tag, page and refreshKey) are
 * the keys of one LaunchedEffect, which calls the repository's fetchCate and writes the list,
 * lastPage, error and loading state. Each chip handler first changes a filter, then calls
 * resetList, so the effect restarts from page one with an empty list. The footer item reads the
 * same state to choose its status text, and tapping a work opens it through the novel or the book
 * callback.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.ensureActive
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.GenreItem
import one.yymh.app.data.WorkItem
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.GuessRowCard

internal fun resetList(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    lastPage: MutableState<Boolean>,
    list: MutableState<List<WorkItem>>,
    page: MutableIntState,
) {
    loading.value = true
    error.value = null
    page.intValue = 1
    lastPage.value = false
    list.value = emptyList()
}

@Composable
fun CategoryScreen(
    repo: AppRepository,
    comicGenres: List<GenreItem>,
    novelGenres: List<GenreItem>,
    initialNovel: Boolean = false,
    initialTag: Int = 0,
    onOpenBook: (Int) -> Unit,
    onOpenNovel: (Int) -> Unit,
) {
    val palette = LocalYymhPalette.current
    var isNovel by remember { mutableStateOf(initialNovel) }
    var selectedSort by remember { mutableIntStateOf(0) }
    var selectedTag by remember { mutableIntStateOf(initialTag) }
    val pageState = remember { mutableIntStateOf(1) }
    var page by pageState
    val listState = remember { mutableStateOf<List<WorkItem>>(emptyList()) }
    var list by listState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val lastPageState = remember { mutableStateOf(false) }
    var lastPage by lastPageState
    val refreshKeyState = remember { mutableIntStateOf(0) }
    val refreshKey by refreshKeyState
    // Each status label is paired with an (isEnd, order) pair, which the effect destructures and
    // passes straight to fetchCate; selectedSort indexes this list.
    val sorting = listOf("最新更新" to (2 to 0), "新作" to (2 to 2), "总点击" to (2 to 1), "连载中" to (0 to 2), "已完结" to (1 to 2))
    val scroll = rememberLazyListState()

    // When any key changes, the running block is cancelled and started again, so only the latest
    // combination of filters and page keeps fetching.
    LaunchedEffect(isNovel, selectedSort, selectedTag, page, refreshKey) {
        val (isEnd, order) = sorting[selectedSort].second
        if (page == 1) {
            // A fresh first page always starts at the top, so the new results are not shown at the
            // old scroll position.
            scroll.scrollToItem(0)
        }
        // The first argument is 2 for novels and 1 for comics, and a tag of 0 is what the "all"
        // chip sets.
        val result = repo.fetchCate(if (isNovel) 2 else 1, selectedTag, isEnd, order, page)
        // If a key changed while the request was suspended, this throws CancellationException, so
        // an outdated response never overwrites list or error.
        ensureActive()
        when (result) {
            is ApiResult.Ok -> {
                // Page 1 replaces the list, and later pages append and then drop repeated ids,
                // keeping the first copy: ids [1,2,3] plus a fetched page [3,4] give [1,2,3,4].
                list = if (page == 1) result.data.first else (list + result.data.first).distinctBy { it.id }
                // The second element of the result pair is stored as the flag that marks the last
                // page.
                lastPage = result.data.second
            }
            is ApiResult.Err -> error = result.message
        }
        // Loading is cleared after both success and error, so the footer can move on from its
        // loading text.
        loading = false
    }

    // Handlers call this after setting the new filter, and in the same event; setting page to 1
    // and emptying the list makes the footer show the initial loading text until the effect writes
    // new results. The refresh key restarts the effect even when the tapped chip was already
    // selected on the first page, where no other key changes.
    fun resetList() {
        resetList(loadingState, errorState, lastPageState, listState, pageState)
        refreshKeyState.intValue++
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6F8)),
        state = scroll,
        contentPadding = PaddingValues(bottom = 12.dp),
    ) {
        item {
            // Genre chips follow the current type, so switching type swaps the whole chip set.
            val genres = if (isNovel) novelGenres else comicGenres
            Text("类型", color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 14.dp, top = 10.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tag goes back to 0 when the type changes, because a genre id chosen from one
                // genre list is not looked up in the other.
                FilterChipItem("漫画", !isNovel) { isNovel = false; selectedTag = 0; resetList() }
                FilterChipItem("轻小说", isNovel) { isNovel = true; selectedTag = 0; resetList() }
                Spacer(Modifier.width(6.dp))
                Text("更新", color = palette.text, fontSize = 13.sp)
                FilterChipItem("全部", selectedTag == 0) { selectedTag = 0; resetList() }
                genres.forEach { genre ->
                    FilterChipItem(genre.name, selectedTag == genre.id) {
                        selectedTag = genre.id
                        resetList()
                    }
                }
                // The trailing gap lets the last chip scroll fully clear of the right edge.
                Spacer(Modifier.width(60.dp))
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("状态", color = palette.text, fontSize = 13.sp)
                sorting.forEachIndexed { index, (label, _) ->
                    FilterChipItem(label, selectedSort == index) { selectedSort = index; resetList() }
                }
                Spacer(Modifier.width(6.dp))
            }
        }
        // The key joins the work type and the id, so a comic and a novel that share a numeric id
        // do not collide as keys.
        items(list.size, key = { list[it].let { work -> "${work.isNovel}_${work.id}" } }) { index ->
            val item = list[index]
            Box(Modifier.padding(horizontal = 12.dp, vertical = 7.dp)) {
                GuessRowCard(
                    item = item,
                    onClick = {
                        if (item.isNovel) onOpenNovel(item.id) else onOpenBook(item.id)
                    },
                    expanded = true,
                )
            }
        }
        // The footer shows the loading, error (with retry), empty and load-more states.
        item { with(CategoryListFooter(loadingState, errorState, refreshKeyState, listState, lastPageState, pageState)) { Content() } }
    }
}

/**
 * A pill-shaped chip whose fill, border, text colour and weight all switch on selected; the tap
 * area is the whole clipped pill, at least 32dp tall.
 */
@Composable
internal fun FilterChipItem(text: String, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalYymhPalette.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) palette.tagBg else Color(0xFFF3F4F6))
            .border(1.dp, if (selected) palette.tagBorder else Color.Transparent, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .heightIn(min = 32.dp)
            .padding(horizontal = 11.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) palette.tagText else Color(0xFF4B5563), fontSize = 12.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

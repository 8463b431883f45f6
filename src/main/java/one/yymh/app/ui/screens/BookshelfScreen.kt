/*
 * Shows a signed-in user's saved comics or novels, or their reading history, as a card list. A
 * single LaunchedEffect does all loading. It is keyed on login state, tab, content type, the
 * updates filter, page number and a generation counter. The tabs, toggle and checkbox only change
 * those keys, and resetList empties the list so the effect starts again from page one. Favorites
 * load page by page and are merged, while history arrives as one batch. A footer row at the end of
 * the list shows progress, a tap-to-retry error, or a load-more link.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import one.yymh.app.theme.YymhPalette
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.material3.TextButton
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.ensureActive
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.ShelfItem
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.WebNavbar

/**
 * onOpenBook and onOpenNovel receive the tapped item's id, and which one fires depends on the
 * screen's comic/novel toggle.
 */
@Composable
fun BookshelfScreen(
    repo: AppRepository,
    isLoggedIn: Boolean,
    onShelfChanged: () -> Unit,
    onRequireLogin: () -> Unit,
    onOpenBook: (Int) -> Unit,
    onOpenNovel: (Int) -> Unit,
) {
    val p = LocalYymhPalette.current
    val scope = rememberCoroutineScope()

    // 0=我的书架 1=阅读记录
    val modeState = remember { mutableIntStateOf(0) }
    var mode by modeState
    // false=漫画 true=小说
    val isNovelState = remember { mutableStateOf(false) }
    var isNovel by isNovelState
    var updatesOnly by remember { mutableStateOf(false) }
    // Starts as isLoggedIn so a signed-in user sees the spinner on the first frame instead of the
    // empty-shelf message that would show before the effect has run.
    val loadingState = remember { mutableStateOf(isLoggedIn) }
    var loading by loadingState

    val itemsState = remember { mutableStateOf<List<ShelfItem>>(emptyList()) }
    var items by itemsState
    val pageState = remember { mutableIntStateOf(1) }
    val page by pageState
    // Exists only as an effect key. Incrementing it reruns the effect even when every other key is
    // unchanged, for example a reset while page is already 1, or a retry.
    val generationState = remember { mutableIntStateOf(0) }
    val generation by generationState
    // Defaults to true so no load-more link appears before the first response says otherwise.
    val lastPageState = remember { mutableStateOf(true) }
    var lastPage by lastPageState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Any key change cancels the running coroutine and launches a new one, so switching tabs
    // mid-request abandons the old fetch.
    LaunchedEffect(isLoggedIn, mode, isNovel, updatesOnly, page, generation) {
        // Logged out: the list is cleared and the effect returns without touching loading or
        // error.
        if (!isLoggedIn) {
            items = emptyList()
            return@LaunchedEffect
        }
        loading = true
        error = null
        // The same type code goes to both repository calls: 2 for novels, 1 for comics.
        val type = if (isNovel) 2 else 1
        when (mode) {
            0 -> {
                val r = repo.fetchFavorites(type, page, updatesOnly)
                // Throws if the keys changed while the request was in flight, so a stale response
                // never overwrites the list for a newer selection. The loading=false at the end is
                // skipped too, and the replacing run sets loading itself.
                ensureActive()
                when (r) {
                    is ApiResult.Ok -> {
                        // Page 1 replaces the list, and later pages are appended and deduplicated
                        // by id, keeping the earlier copy. For example, ids [1,2,3] plus a page
                        // holding [3,4] gives [1,2,3,4]. The pair's second value is the last-page
                        // flag.
                        items = if (page == 1) r.data.first else (items + r.data.first).distinctBy { it.id }
                        lastPage = r.data.second
                    }
                    is ApiResult.Err -> error = r.message
                }
            }
            else -> {
                // History always uses the fixed arguments 0 and 30 and never the page number. It
                // sets lastPage to true so the load-more link stays hidden in this tab.
                val r = repo.fetchHistory(type, 0, 30)
                ensureActive()
                when (r) {
                    is ApiResult.Ok -> {
                        items = r.data
                        lastPage = true
                    }
                    is ApiResult.Err -> error = r.message
                }
            }
        }
        // Reached only by a run that was not cancelled. On an error the existing items are kept,
        // so the footer can show the message beneath them.
        loading = false
    }

    // Clears the list and restarts loading from the first page
    fun resetList() = resetList(itemsState, pageState, generationState)

    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        WebNavbar(
            title = "我的漫画",
            subtitle = "收藏的漫画与阅读足迹，都在这里",
        )

        // Tab: 我的书架 / 阅读记录
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(24.dp)).background(Color.White).padding(3.dp),
        ) {
            // Tapping the tab that is already selected does nothing, while tapping the other tab
            // switches mode and reloads from scratch.
            listOf(0 to "我的书架", 1 to "阅读记录").forEach { (idx, label) ->
                val sel = mode == idx
                Box(
                    Modifier.weight(1f).height(39.dp).clip(RoundedCornerShape(22.dp))
                        .background(if (sel) p.tagBg else Color.White)
                        .clickable { if (mode != idx) { mode = idx; resetList() } },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, fontSize = 13.sp, color = if (sel) p.primary else Color(0xFF55555B), fontWeight = FontWeight.Medium)
                }
            }
        }

        // 漫画 / 小说 切换
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(Modifier.clip(RoundedCornerShape(24.dp)).background(Color.White).padding(3.dp)) {
                listOf(false to "漫画", true to "小说").forEach { (novel, label) ->
                    val sel = isNovel == novel
                    Text(
                        label,
                        modifier = Modifier.clip(RoundedCornerShape(20.dp))
                            .background(if (sel) p.primary else Color.White)
                            .clickable { if (isNovel != novel) { isNovel = novel; resetList() } }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        fontSize = 12.sp,
                        color = if (sel) p.onPrimary else p.primary,
                    )
                }
            }

            // The updates-only filter is offered only on the shelf tab, because the history fetch
            // never passes it.
            if (mode == 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Changing the filter resets paging, so filtered and unfiltered pages are
                    // never mixed in one list.
                    Checkbox(checked = updatesOnly, onCheckedChange = { updatesOnly = it; resetList() })
                    Text("只看有更新", fontSize = 12.sp, color = Color(0xFF55555B))
                }
            }
        }

        when {
            // Branch order matters. Logged-out wins, the full-screen spinner shows only while
            // nothing is listed, and the empty message shows only without an error. An empty list
            // with an error therefore falls through to the LazyColumn, whose footer shows the
            // error with retry.
            !isLoggedIn -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("登录后即可同步云端书架与阅读记录", color = Color(0xFF62616A), fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onRequireLogin, colors = ButtonDefaults.buttonColors(containerColor = p.primary)) { Text("去登录") }
                }
            }
            // While more pages load, items is non-empty, so the list stays visible and the footer
            // shows the spinner instead.
            loading && items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = p.primary)
            }
            items.isEmpty() && error == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (mode != 0) "还没有阅读记录"
                    else if (updatesOnly) "暂无有更新的收藏"
                    else "书架空空如也，快去收藏喜欢的作品吧",
                    color = Color(0xFF7B7F8A),
                )
            }
            else -> {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = BookshelfListContent(
                        loadingState, modeState, onOpenNovel, onOpenBook, scope, repo, onShelfChanged, p,
                        errorState, generationState, pageState, lastPageState, itemsState, isNovelState,
                    ),
                )
            }
        }
    }
}

/** The shelf list: one card per item with open and remove, then the footer. */
internal fun bookshelfListContent(
    loading: MutableState<Boolean>,
    mode: MutableIntState,
    onOpenNovel: (Int) -> Unit,
    onOpenBook: (Int) -> Unit,
    scope: CoroutineScope,
    repo: AppRepository,
    onShelfChanged: () -> Unit,
    palette: YymhPalette,
    error: MutableState<String?>,
    reload: MutableIntState,
    page: MutableIntState,
    lastPage: MutableState<Boolean>,
    items: MutableState<List<ShelfItem>>,
    isNovel: MutableState<Boolean>,
    listScope: LazyListScope,
) = with(listScope) {
    // The key combines mode, the item's novel flag and id, so equal ids from
    // different tabs or content types don't collide as LazyColumn keys.
    items(items.value, key = { "${mode.intValue}_${it.isNovel}_${it.id}" }) { item ->
        Row(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(8.dp)) {
                Box(
                    Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFEEEEEE))
                        .clickable(onClick = OpenShelfItemAction(item, onOpenNovel, onOpenBook)),
                ) {
                    val cover = item.image
                    if (!cover.isNullOrBlank()) {
                        // Remembered within this item's slot, so once its cover
                        // fails to load, the item keeps showing the first-letter
                        // placeholder instead of retrying.
                        var hasError by remember { mutableStateOf(false) }
                        if (!hasError) {
                            AsyncImage(
                                model = cover, contentDescription = item.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                                onError = { hasError = true },
                            )
                        } else {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(item.title.take(1), fontSize = 32.sp, color = Color(0xFF8B8B8B))
                            }
                        }
                    } else {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // Same first-character placeholder as the failed-image
                            // case, used when the item has no cover URL at all.
                            Text(item.title.take(1), fontSize = 32.sp, color = Color(0xFF8B8B8B))
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(item.title, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, color = Color(0xFF2B2B2B))
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // A blank update time is hidden. Updated items draw it in the primary color.
                item.updateTimeFromNow.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(end = 10.dp),
                        fontSize = 10.sp,
                        color = if (item.hasUpdate) palette.primary else Color(0xFF7A7A7A),
                    )
                }
                TextButton(onClick = RemoveShelfItemAction(scope, mode, isNovel, repo, item, onShelfChanged, items, page, reload)) {
                    Text("移除", fontSize = 12.sp, color = Color(0xFF7A7A7A))
                }
            }
        }
    }
    // Footer: loading indicator, error retry or next page
    item { LoadMoreFooter(loading, error, reload, mode, lastPage, page) }

}

/** Clears the shelf list and restarts loading from the first page. */
internal fun resetList(items: MutableState<List<ShelfItem>>, page: MutableIntState, reload: MutableIntState) {
    items.value = emptyList()
    page.intValue = 1
    reload.intValue++
}

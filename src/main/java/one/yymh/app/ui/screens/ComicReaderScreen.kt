/*
 * Reads one comic chapter: its pages top to bottom (the scroll position is kept per chapter), or
 * the paid card for a locked chapter; previous and next chapter, the catalog, the bookshelf and
 * sharing the invite link.
 */
package one.yymh.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.ChapterItem
import one.yymh.app.data.ComicChapterPayload
import one.yymh.app.data.UserProfile
import one.yymh.app.theme.LocalYymhPalette

/** Buys the locked chapter and reloads it, or shows why the purchase failed. */
internal suspend fun comicReaderPurchaseChapter(
    repository: AppRepository,
    payload: ComicChapterPayload,
    reload: MutableIntState,
    errorMsg: MutableState<String?>,
    buying: MutableState<Boolean>,
) {
    when (val r = repository.buyChapter(payload.id, false)) {
        is ApiResult.Ok -> {
            errorMsg.value = null
            reload.intValue++
        }
        is ApiResult.Err -> errorMsg.value = r.message
    }
    buying.value = false
}

@Composable
internal fun ComicImage(url: String, index: Int) {
    AsyncImage(url, "第 ${index + 1} 页", Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
}

@Composable
fun ComicReaderScreen(
    repository: AppRepository,
    preferences: AppPreferences,
    chapterId: Int,
    user: UserProfile?,
    onHome: () -> Unit,
    onLoginClick: () -> Unit,
    onBindEmail: () -> Unit,
    onBack: () -> Unit,
    onNextChapter: (Int) -> Unit,
    onPayClick: () -> Unit,
) {
    val palette = LocalYymhPalette.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val payloadState = remember { mutableStateOf<ComicChapterPayload?>(null) }
    val loading = remember { mutableStateOf(true) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val buying = remember { mutableStateOf(false) }
    val reload = remember { mutableIntStateOf(0) }
    val chapters = remember { mutableStateOf<List<ChapterItem>>(emptyList()) }
    val showCatalog = remember { mutableStateOf(false) }
    val showReaderMenu = remember { mutableStateOf(false) }
    val showBindPrompt = remember { mutableStateOf(false) }
    val shareUrl = remember { mutableStateOf<String?>(null) }
    val menuMessage = remember { mutableStateOf<String?>(null) }
    val shareLoading = remember { mutableStateOf(false) }
    val listState = rememberLazyListState().also { state ->
        LaunchedEffect(chapterId) {
            val (index, offset) = preferences.comicScrollPosition(chapterId)
            state.scrollToItem(index, offset)
            snapshotFlow { state.firstVisibleItemIndex to state.firstVisibleItemScrollOffset }
                .collect { (i, o) -> preferences.saveComicScrollPosition(chapterId, i, o) }
        }
    }
    LaunchedEffect(chapterId, reload.intValue) {
        loading.value = true
        when (val r = repository.fetchComicChapter(chapterId, preferences.comicAutoBuy)) {
            is ApiResult.Ok -> payloadState.value = r.data
            is ApiResult.Err -> errorMsg.value = r.message
        }
        loading.value = false
    }
    shareUrl.value?.let { url ->
        LaunchedEffect(url) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
            context.startActivity(Intent.createChooser(send, "分享邀请链接").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            shareUrl.value = null
        }
    }
    val payload = payloadState.value
    Column(Modifier.fillMaxSize().background(Color(0xFF111318))) {
        Row(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text(payload?.let { "${it.workTitle} · ${it.title}" } ?: "", Modifier.weight(1f), maxLines = 1, fontSize = 15.sp)
            IconButton(onClick = {
                showCatalog.value = true
                val workId = payload?.manhuaId ?: 0
                if (chapters.value.isEmpty() && workId > 0) scope.launch {
                    (repository.fetchBookDetail(workId) as? ApiResult.Ok)?.let { chapters.value = it.data.chapters }
                }
            }) { ComicReaderCatalogIcon(palette)() }
            Box {
                IconButton(onClick = { showReaderMenu.value = true }) { Icon(Icons.Filled.MoreVert, "更多") }
                DropdownMenu(showReaderMenu.value, { showReaderMenu.value = false }) {
                    DropdownMenuItem(
                        text = { Text(if (payload?.isSubscribed == true) "已在书架 · 移出" else "加入书架") },
                        onClick = {
                            val p = payload ?: return@DropdownMenuItem
                            scope.launch {
                                when (val r = repository.toggleSubscribe(p.manhuaId, false)) {
                                    is ApiResult.Ok -> { payloadState.value = p.copy(isSubscribed = r.data); menuMessage.value = r.msg }
                                    is ApiResult.Err -> menuMessage.value = r.message
                                }
                            }
                        },
                    )
                    DropdownMenuItem(
                        text = { Text(if (shareLoading.value) "获取中…" else "分享邀请链接") },
                        onClick = {
                            if (user == null) { showReaderMenu.value = false; onLoginClick(); return@DropdownMenuItem }
                            shareLoading.value = true
                            scope.launch { ComicReaderInviteFetch(repository, showReaderMenu, showBindPrompt, shareUrl, menuMessage, shareLoading).fetch() }
                        },
                    )
                    menuMessage.value?.let { Text(it, Modifier.padding(12.dp), fontSize = 12.sp) }
                }
            }
        }
        when {
            payload == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val err = errorMsg.value
                if (err != null && !loading.value) Text(err, color = Color.White) else CircularProgressIndicator(color = palette.primary)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
                if (payload.locked) {
                    item { ComicReaderPaidChapterItem(payload, buying, scope, repository, reload, palette, onPayClick, errorMsg, loading)(this) }
                    if (user == null) item { TextButton(onClick = onLoginClick, modifier = Modifier.fillMaxWidth()) { Text("登录后购买") } }
                } else {
                    itemsIndexed(payload.images) { i, url -> ComicReaderItemContent(i, url) }
                }
                item {
                    Row(Modifier.fillMaxWidth().background(Color.White).padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        TextButton(onClick = { onNextChapter(payload.prevId) }, enabled = payload.prevId > 0) { with(ComicReaderPrevLabel(payload, palette)) { invoke() } }
                        TextButton(onClick = onHome) { Text("首页", fontSize = 13.sp) }
                        TextButton(onClick = { onNextChapter(payload.nextId) }, enabled = payload.nextId > 0) { with(ComicReaderNextLabel(payload, palette)) { invoke() } }
                    }
                }
            }
        }
    }
    if (showCatalog.value) {
        ReaderCatalogDialog(chapters.value, chapterId, true, true, false, payload?.workTitle.orEmpty(), onSelect = { showCatalog.value = false; onNextChapter(it) }) {
            showCatalog.value = false
        }
    }
    if (showBindPrompt.value) {
        AlertDialog(
            onDismissRequest = { showBindPrompt.value = false },
            text = { Text("绑定邮箱后即可生成你的专属邀请链接") },
            confirmButton = { TextButton(onClick = { showBindPrompt.value = false; onBindEmail() }) { Text("去绑定") } },
            dismissButton = { TextButton(onClick = { showBindPrompt.value = false }) { Text("取消") } },
        )
    }
}

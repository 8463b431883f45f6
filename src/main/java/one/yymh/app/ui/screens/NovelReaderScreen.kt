/*
 * Reads one novel chapter at the chosen font size and reader mode, or offers to unlock a locked
 * chapter; previous and next chapter and the catalog sit below the text.
 */
package one.yymh.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.ChapterItem
import one.yymh.app.data.NovelChapterPayload
import one.yymh.app.theme.LocalYymhPalette

/** Loads chapter id into the reader's holders, and the work's catalog and cover the first time. */
internal fun loadChapter(
    scope: CoroutineScope,
    repo: AppRepository,
    prefs: AppPreferences,
    loading: MutableState<Boolean>,
    payload: MutableState<NovelChapterPayload?>,
    chapters: MutableState<List<ChapterItem>>,
    readerCover: MutableState<String?>,
    id: Int,
) {
    // The load runs in the passed scope rather than in the caller's effect, so the LaunchedEffect
    // that calls this returns at once and a restart for a new id does not cancel a load already
    // under way.
    scope.launch {
        // Loading is raised before the request and the current payload is not cleared, so during a
        // reload the previous chapter stays on screen until the result arrives.
        loading.value = true
        // The auto-buy preference is forwarded with the chapter request, so the repository decides
        // whether a locked chapter is bought on the spot.
        when (val r = repo.fetchNovelChapter(id, prefs.comicAutoBuy)) {
            is ApiResult.Ok -> {
                // Only a successful fetch replaces the payload; the detail request below can fail
                // without affecting the chapter shown.
                payload.value = r.data
                // The catalog is fetched only while the list is still empty, so later calls with
                // the same holders skip it. A failed detail request yields null from the cast,
                // leaving the catalog empty and the cover unchanged.
                if (chapters.value.isEmpty()) (repo.fetchNovelDetail(r.data.novelId) as? ApiResult.Ok)?.let {
                    chapters.value = it.data.chapters
                    // The cover comes from the same detail response as the catalog, so both are
                    // set together or not at all.
                    readerCover.value = it.data.cover
                }
            }
            is ApiResult.Err -> payload.value = null
        }
        // Loading drops after either outcome; with a null payload the screen then shows the
        // failure text instead of the spinner.
        loading.value = false
    }
}

// Reader modes: day, sepia and night, as background and text colours.
private val readerModes = listOf(
    Triple("日间", Color(0xFFFFFFFF), Color(0xFF24242B)),
    Triple("护眼", Color(0xFFF4ECD8), Color(0xFF3B3024)),
    Triple("夜间", Color(0xFF1A1C24), Color(0xFFC9CDD4)),
)

/**
 * Holds the reader's state in remembered holders and fills them through loadChapter each time cid
 * changes. Font size and mode start from the preferences, and the settings dialog writes to the
 * preferences before updating these holders.
 */
@Composable
fun NovelReaderScreen(
    repository: AppRepository,
    preferences: AppPreferences,
    cid: Int,
    onBack: () -> Unit,
    onNavigateNovelReader: (Int) -> Unit,
    onNavigatePay: () -> Unit,
) {
    val palette = LocalYymhPalette.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val payloadState = remember { mutableStateOf<NovelChapterPayload?>(null) }
    val chapters = remember { mutableStateOf<List<ChapterItem>>(emptyList()) }
    val readerCover = remember { mutableStateOf<String?>(null) }
    // The font size is kept as a plain integer and is turned into a text size by the paragraph and
    // title composables.
    val fontSize = remember { mutableIntStateOf(preferences.novelFontSize) }
    val mode = remember { mutableIntStateOf(preferences.novelReaderMode) }
    val showCatalog = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    // Keyed on cid, so opening another chapter in the same screen reloads it, while the other
    // holders persist.
    LaunchedEffect(cid) { loadChapter(scope, repository, preferences, loading, payloadState, chapters, readerCover, cid) }
    // The stored mode is clamped to the three entries of readerModes, so an out-of-range value
    // such as 5 falls back to index 2, night.
    val (_, bg, fg) = readerModes[mode.intValue.coerceIn(0, 2)]
    val payload = payloadState.value
    Column(Modifier.fillMaxSize().background(bg)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = fg) }
            // While loading or after a failure the payload is null and the title is blank.
            Text(payload?.workTitle.orEmpty(), Modifier.weight(1f), color = fg, maxLines = 1)
            TextButton(onClick = { showSettings.value = true }) { Text("设置", color = fg) }
        }
        Box(Modifier.weight(1f)) {
            when {
                // A null payload covers both the first load and a failed one; the loading flag
                // tells them apart.
                payload == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (loading.value) CircularProgressIndicator(color = palette.primary) else Text("章节加载失败", color = fg)
                }
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The title is drawn for every loaded chapter, ahead of the body, the unlock
                    // offer or the error.
                    item { NovelChapterTitle(payload, fg, fontSize.intValue) }
                    when {
                        // Being locked is checked before any content error, so a locked chapter
                        // never shows its error text. The unlock item receives the same holders
                        // loadChapter fills.
                        payload.locked -> item {
                            NovelPaidChapterItem(palette, payload, scope, repository, preferences, onNavigatePay, loading, payloadState, chapters, readerCover)
                        }
                        payload.contentError.isNotBlank() -> item { NovelContentError(payload) }
                        else -> items(payload.paragraphs.size) { ChapterItemContent(payload.paragraphs, it, fg, fontSize) }
                    }
                }
            }
        }
        // The navigation bar appears only once a chapter is loaded. It gets the catalog flag so it
        // can open the dialog below.
        if (payload != null) AnimatedVisibility(visible = true) { ChapterNavigationBar(payload, onNavigateNovelReader, showCatalog) }
    }
    if (showCatalog.value) {
        // Choosing a chapter closes the dialog before navigating, so it is not left open over the
        // next chapter.
        ReaderCatalogDialog(chapters.value, cid, false, true, false, payload?.workTitle.orEmpty(), onSelect = { showCatalog.value = false; onNavigateNovelReader(it) }) {
            showCatalog.value = false
        }
    }
    if (showSettings.value) {
        AlertDialog(
            onDismissRequest = { showSettings.value = false },
            title = { Text("阅读设置") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("字号 ${fontSize.intValue}", Modifier.weight(1f))
                        // The new size is written to the preferences and then read back, so the
                        // display shows whatever value the preferences hold. For example, 18
                        // becomes 16. No bound is applied here.
                        TextButton(onClick = { preferences.novelFontSize = fontSize.intValue - 2; fontSize.intValue = preferences.novelFontSize }) { Text("A-") }
                        TextButton(onClick = { preferences.novelFontSize = fontSize.intValue + 2; fontSize.intValue = preferences.novelFontSize }) { Text("A+") }
                    }
                    Row {
                        // The list index is the stored mode value, which is the same index used to
                        // pick the colours at the top of the screen.
                        readerModes.forEachIndexed { index, (name, _, _) ->
                            TextButton(onClick = { preferences.novelReaderMode = index; mode.intValue = preferences.novelReaderMode }) {
                                // Only the active mode is drawn in the primary colour.
                                Text(name, color = if (mode.intValue == index) palette.primary else Color(0xFF77777F), fontSize = 14.sp)
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showSettings.value = false }) { ReadingSettingsDoneLabel(palette) } },
        )
    }
}

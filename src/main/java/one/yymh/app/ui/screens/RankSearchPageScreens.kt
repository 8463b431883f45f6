/*
 * Compose screens for a four-tab ranking list, a day-by-day update feed, comic or novel search,
 * and a novel home page. Each screen loads data from AppRepository inside LaunchedEffect blocks
 * and keeps the results in remembered state. Loading, error and last-page flags decide whether a
 * spinner, a list or a LoadMoreFooter is shown. On the paged screens, page 1 replaces the list and
 * later pages are appended with duplicate ids dropped. The search screen runs three effects: hot
 * searches keyed on mode and login, debounced suggestions keyed on the keyword, and results keyed
 * on a sequence counter and page number that doSearch drives.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.GenreItem
import one.yymh.app.data.NovelHomePayload
import one.yymh.app.data.RankTabsData
import one.yymh.app.data.WorkItem
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.GuessRowCard
import one.yymh.app.ui.components.SectionHeaderBar
import one.yymh.app.ui.components.WebNavbar

@Composable
fun ToplistScreen(repo: AppRepository, onBack: () -> Unit, onOpenBook: (Int) -> Unit) {
  val p = LocalYymhPalette.current
  var tab by remember { mutableIntStateOf(0) }
  var rankData by remember { mutableStateOf<RankTabsData?>(null) }
  var loading by remember { mutableStateOf(true) }
  // Runs once on first composition. On an Err result rankData stays null while loading turns
  // false, so the else branch renders an empty list rather than the spinner.
  LaunchedEffect(Unit) { loading = true; val r = repo.fetchRank(1, 1); if (r is ApiResult.Ok) { rankData = r.data }; loading = false }
  Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F8))) {
    WebNavbar("全站排行榜", "实时更新全站热门风向标", onBack, true)
    Row(
      Modifier.padding(horizontal = 14.dp, vertical = 10.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(6.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      listOf("人气榜", "畅销榜", "收藏榜", "搜索榜").forEachIndexed { i, label ->
        val active = tab == i
        Box(
          Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (active) p.primary else Color.Transparent)
            .clickable { tab = i }
            .padding(vertical = 8.dp),
          contentAlignment = Alignment.Center
        ) {
          Text(label, color = if (active) p.onPrimary else Color(0xFF666666), fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
        }
      }
    }

    // The spinner shows only while nothing has loaded yet.
    if (loading && rankData == null) {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = p.primary) }
    } else {
      // Tab indices follow the label order above, so index 3 falls to the else branch. A missing
      // rankData or a missing list becomes an empty list through orEmpty.
      val list = when (tab) {
        0 -> rankData?.mostClicks
        1 -> rankData?.mostConsumes
        2 -> rankData?.mostFavorites
        else -> rankData?.mostSearch
      }.orEmpty()
      LazyColumn(
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // The key includes the tab and the position, so every tab switch produces fresh keys and a
        // repeated id inside one list cannot produce two equal keys.
        itemsIndexed(list, key = { idx, w -> "${tab}_${w.id}_$idx" }) { index, item ->
          RankItem(item, index, onOpenBook)
        }
      }
    }
  }
}

@Composable
fun UpdatePageScreen(repo: AppRepository, initialW: String, onBack: () -> Unit, onOpenBook: (Int) -> Unit) {
  val p = LocalYymhPalette.current
  // An unrecognised initialW falls back to the today title. The raw value is still passed to
  // fetchUpdatePage.
  val title = when (initialW) { "recommend" -> "推荐"; "competitive" -> "精品"; "vip" -> "VIP专属"; else -> "今日更新" }
  val days = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
  // Calendar.DAY_OF_WEEK is 1-based, with Sunday as 1 and Saturday as 7, and is read in the
  // Shanghai time zone rather than the device zone.
  val today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.DAY_OF_WEEK)
  var day by remember { mutableIntStateOf(0) } // 0=今日, 1..6=最近一周
  val requestedPageState = remember { mutableIntStateOf(1) }
  var requestedPage by requestedPageState
  // Bumping this restarts the fetch effect with the same day and page, which is how retry works.
  val retryKeyState = remember { mutableIntStateOf(0) }
  var retryKey by retryKeyState
  val listState = remember { mutableStateOf<List<WorkItem>>(emptyList()) }
  var list by listState
  val loadingState = remember { mutableStateOf(true) }
  var loading by loadingState
  val lastPageState = remember { mutableStateOf(false) }
  var lastPage by lastPageState
  val errorState = remember { mutableStateOf<String?>(null) }
  var error by errorState
  val scrollState = rememberLazyListState()
  // 切换星期时回到顶部
  LaunchedEffect(day) { scrollState.scrollToItem(0) }
  // day / requestedPage / retryKey 变化都会触发请求
  LaunchedEffect(day, requestedPage, retryKey) {
    loading = true; error = null
    // Ok carries a pair of items and a last-page flag. Page 1 replaces the list, while later pages
    // are appended and deduplicated by id with the first copy kept. The ids must stay unique
    // because the LazyColumn below keys its rows on item.id alone.
    when (val r = repo.fetchUpdatePage(day, initialW, requestedPage)) {
      is ApiResult.Ok -> { list = (if (requestedPage == 1) r.data.first else (list + r.data.first).distinctBy { it.id }); lastPage = r.data.second }
      is ApiResult.Err -> error = r.message
    }
    // Cleared after both outcomes. A run cancelled by a key change never gets here, but the new
    // run sets loading to true again anyway.
    loading = false
  }
  Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA)).navigationBarsPadding()) {
    WebNavbar(title, "每天都有新漫画，抢先一步看", onBack, true)
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(5.dp),
      horizontalArrangement = Arrangement.spacedBy(2.dp),
      verticalAlignment = Alignment.Top
    ) {
      // 从六天前排到今日，今日在最右
      (6 downTo 0).forEach { i ->
        val active = day == i
        // Converts the 1-based weekday to the 0-based days index for i days ago. Example: on a
        // Wednesday today is 4, so i=1 gives (4+6-1)%7 = 2, which is 周二, and i=6 gives 4, which is
        // 周四.
        val label = if (i == 0) "今日" else days[((today + 6 - i) % 7 + 7) % 7]
        Box(
          Modifier
            .weight(1f)
            .height(39.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) p.primary else Color.White)
            .clickable {
              if (day != i) {
                // The old list and paging state are cleared in the same click as the day change.
                // Old-day items therefore never show under the new tab, and the effect restarts
                // once with page 1.
                list = emptyList(); lastPage = false; loading = true; day = i; requestedPage = 1
              }
            },
          contentAlignment = Alignment.Center
        ) {
          Text(label, color = if (active) p.onPrimary else p.primary, fontSize = 13.sp)
        }
      }
    }
    LazyColumn(Modifier.fillMaxSize(), state = scrollState, contentPadding = PaddingValues(bottom = 12.dp)) {
      items(list, key = { it.id }) { item ->
        GuessRowCard(item, true) { onOpenBook(item.id) }
      }
      item {
        // An empty list shows its message instead of load-more, so an empty first page cannot keep
        // raising the page number. Retry keeps the current page and only bumps retryKey.
        with(UpdatePageScreenItem(p, loadingState, errorState, retryKeyState, listState, lastPageState, requestedPageState)) { Content() }
      }
    }
  }
}

@Composable
fun SearchScreen(
  repo: AppRepository, prefs: AppPreferences,
  isLoggedIn: Boolean,
  comicGenres: List<GenreItem>, novelGenres: List<GenreItem>,
  onBack: () -> Unit, onOpenBook: (Int) -> Unit, onOpenNovel: (Int) -> Unit
) {
  val p = LocalYymhPalette.current
  val isNovelState = remember { mutableStateOf(false) } // false=漫画, true=小说
  var isNovel by isNovelState
  val keywordState = remember { mutableStateOf("") }
  var keyword by keywordState
  val selectedGenreState = remember { mutableIntStateOf(0) } // 搜索结果分类筛选
  val selectedGenre by selectedGenreState
  // Read from prefs once. Later edits write to both this state and prefs.
  val historyState = remember { mutableStateOf(prefs.searchHistory) }
  var history by historyState
  val hotListState = remember { mutableStateOf<List<WorkItem>>(emptyList()) }
  var hotList by hotListState
  val suggestionsState = remember { mutableStateOf<List<WorkItem>>(emptyList()) }
  var suggestions by suggestionsState
  val resultsState = remember { mutableStateOf<List<WorkItem>>(emptyList()) }
  var results by resultsState
  // Null means nothing has been submitted yet, which selects the hot-search and history view. A
  // blank submission still counts as a search.
  val submittedState = remember { mutableStateOf<String?>(null) }
  val submitted by submittedState
  val pageState = remember { mutableIntStateOf(1) }
  val page by pageState
  val searchSeqState = remember { mutableIntStateOf(0) } // 每次提交搜索递增，用于重新触发搜索
  val lastPageState = remember { mutableStateOf(false) }
  var lastPage by lastPageState
  val loadingState = remember { mutableStateOf(false) }
  var loading by loadingState
  val errorState = remember { mutableStateOf<String?>(null) }
  var error by errorState
  val focus = LocalFocusManager.current

  // 未登录时不请求热搜
  LaunchedEffect(isNovel, isLoggedIn) {
    // Only a login or mode change refetches the hot list. Logging out empties it.
    hotList = if (!isLoggedIn) emptyList() else repo.searchHot(if (isNovel) 2 else 1)
  }

  // Any change to these keys cancels the previous run. The 280 ms delay therefore acts as a
  // debounce: only a keyword left unchanged that long reaches repo.suggest.
  LaunchedEffect(keyword, isNovel, submitted) {
    suggestions = emptyList()
    val q = keyword.trim()
    // Skipping the submitted text keeps the suggestion list from reappearing right after doSearch
    // for the same query.
    if (q.isEmpty() || q == submitted) return@LaunchedEffect
    delay(280)
    val r = repo.suggest(q, if (isNovel) 2 else 1)
    // Drops the reply if the keyword changed during the call.
    ensureActive()
    suggestions = r.take(6)
  }

  // Keyed only on searchSeq and page. selectedGenre and isNovel are read when the effect runs,
  // which is why the filter callbacks call doSearch to bump searchSeq.
  LaunchedEffect(searchSeqState.intValue, page) {
    val q = submitted ?: return@LaunchedEffect
    val r = repo.search(q, selectedGenre, page, if (isNovel) 2 else 1)
    ensureActive()
    error = null
    when (r) {
      is ApiResult.Ok -> {
        // Same merge rule as the update feed: page 1 replaces, later pages append and deduplicate
        // by id.
        results = if (page == 1) r.data.first else (results + r.data.first).distinctBy { it.id }
        lastPage = r.data.second
      }
      is ApiResult.Err -> error = r.message
    }
    // Loading is set to true by the callers (doSearch, load-more and retry) and only cleared here.
    loading = false
  }

  // Taps on suggestions, hot words or history pass the tapped word, which also becomes the
  // keyword, so its suggestions are not fetched again.
  fun doSearch(k: String = keyword) = searchScreenDoSearch(
    focus, prefs, keywordState, suggestionsState, submittedState, pageState, resultsState, loadingState, searchSeqState, historyState, k,
  )

  LazyColumn(Modifier.fillMaxSize().background(Color(0xFFF5F6F8)).imePadding().navigationBarsPadding()) {
    // 搜索框
    item {
      SearchHeader(keyword, onKeywordChange = { keyword = it }, onBack = onBack, accent = p.primary, onSearch = { doSearch() })
    }
    // 联想词
    if (suggestions.isNotEmpty()) {
      item { SuggestionList(suggestions) { keyword = it; doSearch(it) } }
    }
    // 漫画 / 小说切换与分类筛选
    item {
      SearchFilterItem(
        focus, prefs, isNovelState, selectedGenreState, submittedState, keywordState, suggestionsState,
        pageState, resultsState, loadingState, searchSeqState, historyState, p, novelGenres, comicGenres,
      )
    }

    // Until the first submission, the hot list and history replace the results.
    if (submitted == null) {
      // 热门搜索
      if (hotList.isNotEmpty()) {
        item {
          HotKeywordsSectionContent(
            focus, prefs, hotListState, keywordState, suggestionsState, submittedState, pageState, resultsState, loadingState, searchSeqState, historyState,
          )(this)
        }
      }
      // 搜索历史
      item {
        SearchKeywordSection("搜索历史", history, { doSearch(it) }, {
          history = emptyList()
          prefs.searchHistory = emptyList()
        })
      }
    } else {
      // 搜索结果
      item { Text("搜索结果", Modifier.padding(horizontal = 14.dp, vertical = 8.dp), fontSize = 15.sp, fontWeight = FontWeight.Bold) }
      // The key includes isNovel, so a comic and a novel sharing an id still get distinct keys.
      items(results, key = { "${it.isNovel}_${it.id}" }) { item ->
        GuessRowCard(item, onClick = remember(item) { OpenWorkAction(item, onOpenNovel, onOpenBook) })
      }
      // 底部状态
      item { SearchStatusContent(loadingState, errorState, searchSeqState, resultsState, lastPageState, pageState)(this) }
    }
  }
}

/** Runs a search for k with the search screen's state holders; the pieces call it with the keyword. */
internal fun doSearch(
  focus: FocusManager, prefs: AppPreferences, keyword: MutableState<String>, suggestions: MutableState<List<WorkItem>>,
  submitted: MutableState<String?>, page: MutableIntState, results: MutableState<List<WorkItem>>, loading: MutableState<Boolean>,
  request: MutableIntState, history: MutableState<List<String>>,
) = searchScreenDoSearch(focus, prefs, keyword, suggestions, submitted, page, results, loading, request, history, keyword.value)

// Taps on suggestions, hot words or history pass the tapped word in place of the keyword, and
// the text field keeps its own text.
internal fun searchScreenDoSearch(
  focus: FocusManager, prefs: AppPreferences, keyword: MutableState<String>, suggestions: MutableState<List<WorkItem>>,
  submitted: MutableState<String?>, page: MutableIntState, results: MutableState<List<WorkItem>>, loading: MutableState<Boolean>,
  request: MutableIntState, history: MutableState<List<String>>, k: String,
) {
  focus.clearFocus()
  suggestions.value = emptyList()
  val q = k.trim()
  submitted.value = q
  page.intValue = 1; results.value = emptyList(); loading.value = true
  // Forces the result effect to rerun even when page was already 1 and the query is unchanged.
  request.intValue++
  if (q.isNotEmpty()) {
    // The query moves to the front and older copies are removed, capped at 15. Example: history
    // [a, b, c] after searching b becomes [b, a, c]. Blank queries are searched but never
    // recorded.
    val next = (listOf(q) + history.value.filter { it != q }).take(15)
    history.value = next
    prefs.searchHistory = next
  }
}

/**
 * Renders a titled card of tappable keyword chips, or a placeholder when the list is empty. The
 * clear button appears only when onClear is given and there are words to clear.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SearchKeywordSection(title: String, words: List<String>, onTap: (String) -> Unit, onClear: (() -> Unit)? = null) {
  Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(12.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
      Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
      if (onClear != null && words.isNotEmpty()) TextButton(onClick = onClear) { Text("清空") }
    }

    if (words.isEmpty()) {
      Text("暂无搜索记录", Modifier.padding(top = 8.dp), color = Color(0xFF77777F), fontSize = 12.sp)
    } else {
      FlowRow(Modifier.padding(top = 7.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        words.forEach { item -> SearchChip(item, selected = false, onClick = { onTap(item) }) }
      }
    }
  }
}

/**
 * selected only switches between the primary and tag palette colours. This file always passes
 * false.
 */
@Composable
internal fun SearchChip(s: String, selected: Boolean, onClick: () -> Unit) {
  val p = LocalYymhPalette.current
  Text(
    s,
    Modifier.clip(RoundedCornerShape(50)).background(if (selected) p.primary else p.tagBg)
      .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
    color = if (selected) p.onPrimary else p.tagText, fontSize = 12.sp
  )
}

@Composable
fun NovelHomeScreen(repo: AppRepository, onBack: () -> Unit, onOpenCategoryNovel: () -> Unit, onOpenNovel: (Int) -> Unit) {
  val p = LocalYymhPalette.current
  var payload by remember { mutableStateOf<NovelHomePayload?>(null) }
  var loading by remember { mutableStateOf(true) }
  // Loads once. loading already starts true, so it is only cleared here, after either outcome.
  LaunchedEffect(Unit) { val r = repo.fetchNovelHome(); if (r is ApiResult.Ok) { payload = r.data }; loading = false }
  Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
    WebNavbar("小说频道", "精选热门轻小说 / 完结佳作", onBack)
    val d = payload
    // If the load failed, d stays null with loading false and neither branch matches, so only the
    // navbar is shown.
    if (loading && d == null) {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = p.primary) }
    } else if (d != null) {
      LazyColumn(contentPadding = PaddingValues(bottom = 20.dp)) {
        // Each section appears only when its list is non-empty. The newest list is laid out as
        // separate keyed rows under a header, while the others are single items each holding a
        // NovelSection.
        if (d.recommend.isNotEmpty()) item {
          NovelSection("热门推荐", d.recommend, "分类找小说", onOpenCategoryNovel, onOpenNovel)
        }
        if (d.newest.isNotEmpty()) {
          item { SectionHeaderBar("最新入库", "查看更多 ›", onOpenCategoryNovel) }
          items(d.newest, key = { "nv_new_${it.id}" }) { item -> GuessRowCard(item) { onOpenNovel(item.id) } }
        }
        if (d.hot.isNotEmpty()) item { NovelSection("重磅完结", d.hot, "分类找小说", onOpenCategoryNovel, onOpenNovel) }
        if (d.finish.isNotEmpty()) item { NovelSection("精品推荐", d.finish, "分类找小说", onOpenCategoryNovel, onOpenNovel) }
      }
    }
  }
}

@Composable
private fun RankItem(item: WorkItem, index: Int, onOpenBook: (Int) -> Unit) {
  val p = LocalYymhPalette.current
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text("${index + 1}", color = if (index < 3) p.primary else Color(0xFF9CA3AF), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    GuessRowCard(item, onClick = remember(item, onOpenBook) { ToplistBookClick(onOpenBook, item) })
  }
}

@Composable
private fun SearchHeader(keyword: String, onKeywordChange: (String) -> Unit, onBack: () -> Unit, accent: Color, onSearch: () -> Unit) {
  Row(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
    OutlinedTextField(
      keyword, onKeywordChange, Modifier.weight(1f), placeholder = { Text("搜索作品名称") }, singleLine = true,
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    )
    TextButton(onClick = onSearch) { Text("搜索", color = accent) }
  }
}

@Composable
private fun SuggestionList(suggestions: List<WorkItem>, onPick: (String) -> Unit) {
  Column(Modifier.fillMaxWidth().background(Color.White)) {
    suggestions.forEach { item ->
      Text(item.title, Modifier.fillMaxWidth().clickable { onPick(item.title) }.padding(horizontal = 16.dp, vertical = 10.dp), fontSize = 14.sp)
    }
  }
}

@Composable
private fun NovelSection(title: String, items: List<WorkItem>, actionText: String, onAction: () -> Unit, onOpenNovel: (Int) -> Unit) {
  Column {
    SectionHeaderBar(title, actionText, onAction)
    items.forEach { item -> GuessRowCard(item) { onOpenNovel(item.id) } }
  }
}

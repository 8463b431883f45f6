/*
 * Builds the home screen: it loads a home payload from the repository once and keeps it, with
 * loading and error flags, in remembered state. It lays out one scrolling list: a header with a
 * gradient, a wave, a banner pager and a top bar; then quick-menu icons, ad images, curated grids,
 * a switchable ranking section and a "guess you like" list. Navigation never happens here, because
 * every tap goes to a callback that the caller passes in. The banner pager runs its own
 * auto-advance coroutine. It resolves banner links against the repository's base URL, opening
 * same-host /book/ links in the app and any other link through the URI handler. Each section is
 * emitted only when its list is non-empty, and the grids fill rows of three, using spacers where a
 * row is short.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import one.yymh.app.R
import one.yymh.app.data.AdItem
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.HomePayload
import one.yymh.app.data.WorkItem
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.ComicCoverGridCard
import one.yymh.app.ui.components.CoverBadges
import one.yymh.app.ui.components.WorkStat

/** 首页轮播图：多于一张时每 4.5 秒自动翻页，同站 /book/ 链接直接打开作品。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HomeBannerPager(
    banners: List<AdItem>,
    apiBase: String,
    onOpenBook: (Int) -> Unit,
) {
    // The page count is read through a lambda, so a change in the banner list size is picked up
    // without recreating the pager state.
    val pager = rememberPagerState(pageCount = { banners.size })
    val uriHandler = LocalUriHandler.current
    // The base URL is parsed once for each apiBase value, and the result is null when it is not a
    // valid http or https URL. In that case every banner link resolves to null below, and no page
    // is clickable.
    val api = remember(apiBase) { apiBase.toHttpUrlOrNull() }
    val p = LocalYymhPalette.current
    // The effect is keyed on the pager and the banner count, so the loop restarts when the number
    // of banners changes and is cancelled when the pager leaves composition. With zero or one
    // banner it returns at once, so nothing ever auto-scrolls.
    LaunchedEffect(pager, banners.size) {
        if (banners.size <= 1) return@LaunchedEffect
        while (true) {
            // Every 4.5 seconds the pager advances one page unless the user is dragging. The
            // modulo wraps the last page to the first; with 3 banners, page 2 goes to (2+1)%3 = 0.
            // The animated scroll suspends, so the next delay starts only after the animation
            // ends. A drag that interrupts it cancels only the animation, and the loop goes on.
            delay(4500)
            if (!pager.isScrollInProgress) {
                try {
                    pager.animateScrollToPage((pager.currentPage + 1) % banners.size)
                } catch (e: CancellationException) {
                    ensureActive()
                }
            }
            if (banners.size <= 1) break
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The pager is 190dp tall. The header places it 44dp from the top, under the top bar.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxWidth().height(190.dp),
            // 多张时两侧露出相邻页
            contentPadding = PaddingValues(horizontal = if (banners.size > 1) 30.dp else 14.dp),
            pageSpacing = 10.dp,
        ) { page ->
            val b = banners[page]
            // 只接受 https 且不带用户信息的链接
            val linkUrl = b.link.takeIf { it.isNotBlank() }?.let { l ->
                api?.resolve(l)?.takeIf { it.isHttps && it.username.isEmpty() && it.password.isEmpty() }
            }
            // A page is clickable only when its link is non-blank and resolves, against the API
            // base, to an https URL with no username or password. Relative links such as "/book/5"
            // resolve against the base; any other page is a plain image.
            val pageMod = if (linkUrl != null) {
                Modifier.clickable {
                    // An in-app id is sought only when the host equals the API host and the path
                    // starts with /book/. The id comes first from the "id" query parameter, then
                    // from the last path segment cut at its first dot; for example, /book/123.html
                    // gives 123.
                    val isSameSite = linkUrl.host == api?.host
                    var id: Int? = null
                    if (isSameSite && linkUrl.encodedPath.startsWith("/book/")) {
                        id = linkUrl.queryParameter("id")?.toIntOrNull()
                            ?: linkUrl.pathSegments.lastOrNull()?.substringBefore('.')?.toIntOrNull()
                    }
                    // A positive id opens the work in the app. Anything else opens the full URL
                    // externally: another host, another path, a non-numeric segment, or an id of
                    // 0. runCatching swallows any exception from openUri, so a link that cannot be
                    // opened does not crash the screen.
                    if (id != null && id > 0) onOpenBook(id) else
                        runCatching { uriHandler.openUri(linkUrl.toString()) }
                }
            } else Modifier
            // 偏离当前页时按偏移量压低高度
            AsyncImage(
                model = b.image,
                contentDescription = b.title.takeIf { it.isNotBlank() },
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // off is this page's distance from the scroll position, measured in pages. For
                    // example, if the current page is 2 and the pager is scrolled 0.3 toward page
                    // 3, then page 3 gives |2-3+0.3| = 0.7 and a scale of 1-0.07 = 0.93. Clamping
                    // keeps pages further away at the minimum scale of 0.9. Only the height is
                    // scaled, and it is read inside graphicsLayer, so scrolling updates the layer
                    // rather than recomposing the page.
                    val off = abs(pager.currentPage - page + pager.currentPageOffsetFraction)
                    val s = 1f - 0.10f * off.coerceIn(0f, 1f)
                    scaleY = s
                }.clip(RoundedCornerShape(10.dp)).then(pageMod),
                contentScale = ContentScale.Crop,
            )
        }
        // Dots appear only with more than one banner, one dot per banner. The dot at currentPage
        // takes the palette primary color, and it switches once the pager settles past the halfway
        // point.
        if (banners.size > 1) {
            Row(Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                for (i in banners.indices) {
                    Box(
                        Modifier.size(5.dp).clip(CircleShape)
                            .background(if (i == pager.currentPage) p.primary else Color(0xFFD5D5DA))
                    )
                }
            }
        }
    }
}

// 拉取首页数据，并用销量榜初始化排行缓存
internal fun loadAll(
scope: CoroutineScope,
repo: AppRepository,
rankCache: SnapshotStateMap<String, List<WorkItem>>,
loading: MutableState<Boolean>,
errorMsg: MutableState<String?>,
home: MutableState<HomePayload?>,
rankBooks: MutableState<List<WorkItem>>,
) {
    // The load runs in the composition's scope, so a request still in flight is cancelled if
    // the screen leaves composition. The error is cleared up front, so a retry hides the old
    // message, and loading is reset after either result branch. On success the sales ranking
    // is seeded from the payload, so the default tab shows books without a second request.
    scope.launch {
        loading.value = true
        errorMsg.value = null
        when (val result = repo.fetchHome()) {
            is ApiResult.Ok -> {
                home.value = result.data
                rankCache["sales"] = result.data.rankSales
                rankBooks.value = result.data.rankSales
            }
            is ApiResult.Err -> {
                // On failure home is left untouched, so an earlier payload stays on screen,
                // and the message is shown only if no payload exists.
                errorMsg.value = result.message
            }
        }
        loading.value = false
    }
}

/**
 * Owns all the screen's state: the payload, the loading and error flags, the selected ranking tab,
 * the books shown under that tab and a cache per tab. The payload stays null until the first
 * successful fetch. Later failures keep the old payload, so the spinner and error views appear
 * only while nothing has loaded yet.
 */
@Composable
fun HomeScreen(
    repo: AppRepository,
    siteName: String,
    hasUnreadNotice: Boolean,
    onOpenNotice: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenPage: (String) -> Unit,
    onOpenToplist: () -> Unit,
    onOpenPay: () -> Unit,
    onOpenLucky: () -> Unit,
    showDrama: Boolean,
    onOpenDrama: () -> Unit,
    onOpenCategory: () -> Unit,
    onOpenBook: (Int) -> Unit,
) {
    val p = LocalYymhPalette.current
    val scope = rememberCoroutineScope()
    val homeState = remember { mutableStateOf<HomePayload?>(null) }
    var home by homeState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorState
    // The tab keys "sales" and "mark" serve three purposes: they select the highlighted label,
    // they key the cache, and they are passed to fetchHomeRank.
    var rankTab by remember { mutableStateOf("sales") }
    val rankBooksState = remember { mutableStateOf<List<WorkItem>>(emptyList()) }
    var rankBooks by rankBooksState
    // Entries live as long as the screen and are only ever added or overwritten, never removed.
    // Each loadAll overwrites the "sales" entry with the payload's list.
    val rankCache = remember { mutableStateMapOf<String, List<WorkItem>>() }

    // 拉取首页数据，并用销量榜初始化排行缓存
    fun loadAll() = loadAll(scope, repo, rankCache, loadingState, errorState, homeState, rankBooksState)

    // The Unit key makes this run once, on first composition; recompositions do not fetch again.
    LaunchedEffect(Unit) { loadAll() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA))
    ) {
        // The header is a composable lambda emitted as the list's first item, so it scrolls away
        // with the content. It is a 238dp box below the status bar padding. Its children stack in
        // order, so the top bar, declared last, is drawn over the banner.
        val header = @Composable {
            Box(
                Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().height(238.dp)
            ) {
                // 主色为默认粉色时顶部改用稍深的色调
                val heroTop = if (p.primary == Color(0xFFE91E63)) Color(0xFFD53561) else p.primary
                // The gradient stays solid to 90% of its 168dp height and then fades to white over
                // the last tenth.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(168.dp)
                        .background(
                            Brush.verticalGradient(
                                0f to heroTop,
                                0.9f to heroTop,
                                1f to Color.White,
                            )
                        )
                )
                // The wave starts 99dp down and is 69dp tall, so it ends at 99+69 = 168dp, the
                // bottom edge of the gradient box. FillBounds stretches it to that exact size.
                Image(
                    painterResource(R.drawable.web_home_wave),
                    null,
                    Modifier.fillMaxWidth().offset(y = 99.dp).height(69.dp),
                    contentScale = ContentScale.FillBounds
                )
                // When there are no banners, including before the payload loads, the pager is
                // omitted entirely and the header keeps its fixed height.
                val bannerList = home?.banners.orEmpty()
                if (bannerList.isNotEmpty()) {
                    Box(Modifier.fillMaxWidth().padding(top = 44.dp)) {
                        HomeBannerPager(
                            banners = bannerList,
                            apiBase = repo.baseUrl(),
                            onOpenBook = onOpenBook,
                        )
                    }
                }
                // 顶栏：左侧 logo，右侧通知与搜索
                Row(
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .height(48.dp)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The site name serves as the logo's content description.
                    Image(
                        painterResource(R.drawable.web_home_logo),
                        siteName,
                        Modifier.width(64.dp).height(44.dp),
                        contentScale = ContentScale.Fit
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A Box with its own circular clip and clickable is used here, which lets
                        // the unread dot be aligned to the top-end corner over the icon.
                        Box(
                            Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .clickable(onClick = onOpenNotice),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.VolumeUp, "通知公告", Modifier.size(22.dp), tint = Color(0xFF433929))
                            // The red dot shows only while hasUnreadNotice is true. Its 1dp white
                            // border separates it from the icon behind it.
                            if (hasUnreadNotice) {
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(top = 4.dp, end = 4.dp)
                                        .size(8.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFFFF5252))
                                        .border(1.dp, Color.White, CircleShape),
                                )
                            }
                        }
                        IconButton(onClick = onOpenSearch, modifier = Modifier.size(32.dp)) {
                            Icon(
                                painterResource(R.drawable.ic_ui_magnifier),
                                "搜索",
                                tint = Color(0xFF7C7489),
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    }
                }
            }
        }

        // When home is null, the code falls back to a default-constructed payload so that the
        // sections below can read fields directly. Which sections appear in that case depends on
        // the payload's defaults.
        val hero = home ?: HomePayload()

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 20.dp),
        ) {
            // The header and the quick menu are emitted before the loading and error checks, so
            // they show in every state.
            item { header() }
            item {
                // Every entry has weight 1, so the entries share the row equally. When showDrama
                // is false, the remaining four each get a quarter of the width instead of a fifth.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    QuickMenuIcon("排行", android.R.drawable.ic_menu_sort_by_size, Color.White, Color(0xFFFFA86B), Color(0xFFFF7043), onOpenToplist, Modifier.weight(1f))
                    QuickMenuIcon("充值", android.R.drawable.ic_menu_agenda, Color.White, Color(0xFF7FB2FF), Color(0xFF4D7CFE), onOpenPay, Modifier.weight(1f))
                    QuickMenuIcon("幸运", android.R.drawable.star_big_on, Color.White, Color(0xFFFFD36B), Color(0xFFFFA000), onOpenLucky, Modifier.weight(1f))
                    if (showDrama) {
                        QuickMenuIcon("短剧", android.R.drawable.ic_media_play, Color.White, Color(0xFFB388FF), Color(0xFF7C4DFF), onOpenDrama, Modifier.weight(1f))
                    }
                    QuickMenuIcon("专题", android.R.drawable.ic_menu_gallery, Color.White, Color(0xFF6BE0C8), Color(0xFF26A69A), { onOpenPage("topic") }, Modifier.weight(1f))
                }
            }
            // During the first load only a spinner follows, and the builder returns early. Once
            // home is set, a reload keeps showing the old content instead.
            if (loading && home == null) {
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                return@LazyColumn
            }
            // The error view appears only when nothing has loaded yet. Retry calls loadAll, which
            // clears errorMsg and sets loading, so the spinner branch takes over until the result
            // arrives.
            if (errorMsg != null && home == null) {
                item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The elvis operator is needed because errorMsg is a delegated property,
                        // which Kotlin does not smart-cast after the null check.
                        Text(errorMsg ?: "", color = Color(0xFF757575), fontSize = 13.sp)
                        Spacer(Modifier.height(10.dp))
                        ShuffleButton("重试") { loadAll() }
                    }
                }
                return@LazyColumn
            }
            // The ad is shown only with a non-blank image URL. It has no click handler and no
            // content description.
            if (hero.ad1 != null && hero.ad1.image.isNotBlank()) {
                item {
                    AsyncImage(
                        model = hero.ad1.image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            if (hero.jphc.isNotEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("精品合辑", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("更多", color = Color(0xFF757575), fontSize = 12.sp, modifier = Modifier.clickable { onOpenPage("jphc") })
                        }
                        ThreeColGrid(hero.jphc, onOpenBook = onOpenBook)
                        Spacer(Modifier.height(10.dp))
                        // "Change batch" re-fetches the whole home payload and replaces home on
                        // success, which re-renders every section. It leaves loading and the rank
                        // cache untouched, and a failure is ignored silently.
                        ShuffleButton("换一批") {
                            scope.launch {
                                val result = repo.fetchHome()
                                if (result is ApiResult.Ok) home = result.data
                            }
                        }
                    }
                }
            }
            if (hero.mzsx.isNotEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("每周上新", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("更多", color = Color(0xFF757575), fontSize = 12.sp, modifier = Modifier.clickable { onOpenPage("mzsx") })
                        }
                        ThreeColGrid(hero.mzsx, onOpenBook = onOpenBook)
                    }
                }
            }
            // The ranking section is always emitted; with an empty rankBooks the grid simply
            // renders no rows.
            item {
                // 切换排行：已缓存则直接显示，否则按需拉取
                val switchRank: (String) -> Unit = { key ->
                    rankTab = key
                    val cached = rankCache[key]
                    if (!cached.isNullOrEmpty()) {
                        // A non-empty cached list is shown at once. An empty or missing entry
                        // counts as not cached, so it is fetched again on every click.
                        rankBooks = cached
                    } else {
                        // The tab label switches immediately, but the previous list stays shown
                        // until the result arrives. A failed fetch caches nothing and leaves that
                        // list in place.
                        scope.launch {
                            val result = repo.fetchHomeRank(key)
                            if (result is ApiResult.Ok) {
                                rankCache[key] = result.data
                                // A tab tapped meanwhile keeps its own list.
                                if (rankTab == key) rankBooks = result.data
                            }
                        }
                    }
                }
                Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                "销量榜",
                                color = if (rankTab == "sales") p.primary else p.tagText,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.clickable { switchRank("sales") },
                            )
                            Text(
                                "收藏榜",
                                color = if (rankTab == "mark") p.primary else p.tagText,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.clickable { switchRank("mark") },
                            )
                        }
                        // This "more" link goes to the same toplist callback as the quick-menu
                        // ranking icon.
                        Text("更多", color = Color(0xFF757575), fontSize = 12.sp, modifier = Modifier.clickable(onClick = onOpenToplist))
                    }
                    Spacer(Modifier.height(10.dp))
                    // The ranking uses the tighter layout with rank numbers, so its cells are
                    // HomeCoverCard items labelled from NO.1.
                    ThreeColGrid(rankBooks, showRankNo = true, tighter = true, onOpenBook = onOpenBook)
                }
            }
            if (hero.ad2 != null && hero.ad2.image.isNotBlank()) {
                item {
                    AsyncImage(
                        model = hero.ad2.image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            if (hero.rmtj.isNotEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("热门推荐", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("更多", color = Color(0xFF757575), fontSize = 12.sp, modifier = Modifier.clickable { onOpenPage("rmtj") })
                        }
                        ThreeColGrid(hero.rmtj, onOpenBook = onOpenBook)
                    }
                }
            }
            // "Guess you like" emits its header, each work and the shuffle button as separate lazy
            // items, rather than one grid item.
            if (hero.cnxh.isNotEmpty()) {
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("猜你喜欢", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("更多", color = Color(0xFF757575), fontSize = 12.sp, modifier = Modifier.clickable(onClick = onOpenCategory))
                    }
                }
                // Keys must be unique within a LazyColumn, so the same work id appearing twice in
                // cnxh would throw. The prefix keeps these keys apart from any other keyed items.
                items(hero.cnxh, key = { "cnxh_${it.id}" }) { w ->
                    HomeCoverCard(w, null, { onOpenBook(w.id) }, Modifier)
                }
                item {
                    ShuffleButton("换一批") {
                        scope.launch {
                            val result = repo.fetchHome()
                            if (result is ApiResult.Ok) home = result.data
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a 38dp rounded tile with a diagonal gradient running from start to end. The shadow is
 * applied before the clip, so it is drawn outside the clipped area. icon is a drawable resource
 * id, and the label sits under the tile.
 */
@Composable
private fun QuickMenuIcon(
    label: String,
    icon: Int,
    tint: Color,
    start: Color,
    end: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .shadow(4.dp, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(
                    brush = Brush.linearGradient(listOf(start, end))
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description; the text label below names the entry.
            Icon(painterResource(icon), null, tint = tint, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color(0xFF757575), fontSize = 12.sp)
    }
}

/**
 * Lays works out in rows of three with equal weights. tighter reduces the padding and gaps and
 * switches the cell type. Any rank number is derived from an item's position in the list.
 */
@Composable
fun ThreeColGrid(
    items: List<WorkItem>,
    showRankNo: Boolean = false,
    tighter: Boolean = false,
    onOpenBook: (Int) -> Unit,
) {
    // 每行三格，不足三格用占位补齐
    val g = if (tighter) 7.dp else 14.dp
    Column(
        Modifier.fillMaxWidth().padding(horizontal = if (tighter) 9.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(g),
    ) {
        // chunked(3) splits the list into rows; 7 items, for example, become rows of 3, 3 and 1.
        // An empty list yields no rows and nothing is drawn.
        val rows = items.chunked(3)
        rows.forEachIndexed { rowIdx, rowItems ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (tighter) 6.dp else 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // idx recovers the item's position in the full list; for example, row 2, column 0
                // gives 2*3+0 = 6.
                rowItems.forEachIndexed { ci, w ->
                    val idx = rowIdx * 3 + ci
                    // In tighter mode a HomeCoverCard receives idx+1, so the first work reads
                    // NO.1. Otherwise ComicCoverGridCard receives the zero-based idx.
                    if (tighter) {
                        HomeCoverCard(
                            item = w,
                            rank = if (showRankNo) idx + 1 else null,
                            onOpen = { onOpenBook(w.id) },
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        ComicCoverGridCard(w, if (showRankNo) idx else null, { onOpenBook(w.id) }, Modifier.weight(1f))
                    }
                }
                // A short row is padded with weighted spacers. A final row of 1 gets two spacers,
                // so its card keeps one third of the width instead of stretching.
                repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Clips before the background and clickable, so the fill and the ripple follow the 10dp corners.
 * The border is drawn with the same shape.
 */
@Composable
private fun HomeCoverCard(
    item: WorkItem, rank: Int?, onOpen: () -> Unit,
    modifier: Modifier,
) {
    val p = LocalYymhPalette.current
    val cardShape = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier
            .clip(cardShape)
            .background(Color.White)
            .border(1.dp, Color(0x17202127), cardShape)
            .clickable(onClick = onOpen),
        horizontalAlignment = Alignment.Start,
    ) {
        // The width is fixed by the caller and the height follows from the aspect ratio. The grey
        // background shows while the image loads or if it fails.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.7424026f)
                .background(Color(0xFFF5F4F6)),
        ) {
            // The image field is used first, falling back to cover only when image is blank.
            AsyncImage(
                model = item.image.ifBlank { item.cover },
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The badges are drawn over the cover, using the work's mhstatus and isFeaturedComic.
            CoverBadges(item.mhstatus, item.isFeaturedComic)
            // The rank label sits at the top start of the cover, and rank 1 gets a distinct
            // background. Font padding is turned off to keep the 9sp label tight inside its small
            // pill.
            if (rank != null) {
                Text(
                    text = "NO.$rank",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (rank == 1) Color(0xFFFFDF93) else Color.White)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color(0xFF34343D),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 12.sp,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
        }
        // A 1dp divider separates the cover from the text area.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x0F202127)))
        Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 5.dp), horizontalAlignment = Alignment.Start) {
            // The title takes one line with an ellipsis. The minimum height keeps cards with a
            // blank title the same height as the rest.
            Text(
                text = item.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = p.tagText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
                modifier = Modifier.heightIn(min = 19.dp),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Favourites and views sit at opposite ends of the row; the two calls differ only
                // in the value and the boolean flag.
                WorkStat(item.mark, true, 13, 11)
                WorkStat(item.view, false, 13, 11)
            }
        }
    }
}

/**
 * Draws a full-width pill: a 50-percent corner radius on a 34dp height gives fully round ends. It
 * is clipped before the clickable so the ripple stays inside. The same button serves both as the
 * retry button and as the "change batch" button.
 */
@Composable
internal fun ShuffleButton(label: String, onClick: () -> Unit) {
    val p = LocalYymhPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .height(34.dp)
            .clip(RoundedCornerShape(50))
            .background(p.tagBg)
            .border(1.dp, p.tagBorder, RoundedCornerShape(50))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp), tint = p.tagText)
        Spacer(Modifier.width(5.dp))
        Text(label, color = p.tagText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

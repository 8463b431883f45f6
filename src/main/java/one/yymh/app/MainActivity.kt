/*
 * Hosts the app's Compose UI: each onCreate builds preferences, a repository and an image loader
 * and hands them to YymhAppRoot, while onStart and onStop tell AppStatsReporter about foreground
 * and background moves.
 */
package one.yymh.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import coil.ImageLoader
import coil.compose.LocalImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.AppStatsReporter
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.data.WebViewDns
import one.yymh.app.theme.YymhTheme
import one.yymh.app.ui.screens.AppUpdatePrompt

class MainActivity : ComponentActivity() {

    override fun onStart() {
        super.onStart()
        AppStatsReporter.onForeground(applicationContext)
    }

    override fun onStop() {
        // A configuration change recreates the activity; it is not a move to the background.
        if (!isChangingConfigurations) AppStatsReporter.onBackground()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val preferences = AppPreferences(applicationContext)
        val repository = AppRepository(preferences)
        // Coil fetches images with the OkHttp client the repository supplies, so whatever that
        // client adds to requests applies to images too.
        val imageLoader = ImageLoader.Builder(applicationContext)
            .okHttpClient(repository.imageClient())
            .build()

        setContent {
            // Composables under YymhAppRoot that read Coil's LocalImageLoader get this loader
            // instead of Coil's default.
            CompositionLocalProvider(LocalImageLoader provides imageLoader) {
                YymhAppRoot(preferences, repository, lifecycle)
            }
        }
    }
}

/*
 * YymhAppRoot builds the app's whole Compose UI. It shows a startup screen until DNS, the API
 * origin and the first site bootstrap have been handled, then a Scaffold with a four-tab bottom bar
 * around the navigation graph of YymhAppRootContent. One SiteBootstrap state lives in YymhAppRoot
 * and carries the signed-in user, the shelf update count and the service data. The helpers
 * loadBootstrap, refreshBootstrap and refreshBalance never hold that state; they write the holders
 * they are handed. Bootstrap polling, balance checks after a recharge and shelf-count refreshes
 * run in effects tied to the passed-in lifecycle, so they pause while the host is stopped or
 * paused.
 */
/**
 * The lifecycle is a parameter rather than read from the composition. Every repeatOnLifecycle loop
 * and the resume observer below follow it, so the caller decides which owner's started and resumed
 * states drive the background work.
 */
@Composable
fun YymhAppRoot(
    preferences: AppPreferences,
    repository: AppRepository,
    lifecycle: Lifecycle
) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Starts from the stored preference. It is later replaced by the signed-in user's myui value
    // after a successful bootstrap, by the settings screen, and by the stored preference again on
    // logout.
    val themeKeyState = remember { mutableStateOf(preferences.themeKey) }
    val themeKey by themeKeyState
    // Holds an empty SiteBootstrap until the first load succeeds. While user is null, every screen
    // here treats the session as signed out.
    val bootstrapState = remember { mutableStateOf(SiteBootstrap()) }
    var bootstrap by bootstrapState
    // Records which base URL the current bootstrap data came from. loadBootstrap compares it with
    // repository.baseUrl() to notice an origin switch and drop data that belongs to the old
    // origin.
    val bootstrapOriginState = remember { mutableStateOf(repository.baseUrl()) }
    // Mirrors the stored read-notice id. The announcements callback updates both values together
    // so they stay equal.
    val readNoticeIdState = remember { mutableIntStateOf(preferences.readNoticeId) }
    // Raised by the bookshelf after it changes, so the shelf update count is fetched again.
    val shelfRefreshState = remember { mutableIntStateOf(0) }
    // Gates the whole UI. It is only ever set to true, so the startup screen is never shown again
    // during this composition.
    var connectionReady by remember { mutableStateOf(false) }

    // Runs once. The order matters: DNS is installed before any request is made, and
    // refreshApiOrigin runs before loadBootstrap so that baseUrl() already reports the chosen
    // origin. connectionReady is set even when the bootstrap request fails, because loadBootstrap
    // ignores errors; the app then opens in the signed-out state with an empty bootstrap.
    LaunchedEffect(Unit) {
        WebViewDns.install()
        repository.refreshApiOrigin()
        loadBootstrap(repository, bootstrapOriginState, bootstrapState, themeKeyState)
        connectionReady = true
    }

    // Startup screen shown until DNS, API origin and the first bootstrap are ready
    if (!connectionReady) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.yymh_startup_background)),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.yymh_startup_symbol),
                    contentDescription = null,
                    modifier = Modifier.size(92.dp)
                )
                Text(
                    text = "歪歪漫画",
                    color = Color(0xFF291B22),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp
                )
                LinearProgressIndicator(
                    modifier = Modifier.width(54.dp).height(3.dp),
                    color = colorResource(R.color.yymh_launcher_red),
                    trackColor = Color(0xFFF3DCE2)
                )
            }
        }
        // Returns before the tabs and NavHost are composed. navController and scope are created
        // above this line, so they keep the same instances when connectionReady flips and the full
        // UI appears.
        return
    }

    // Before the NavHost has set its graph the entry is null, so currentRoute falls back to
    // tab_home. That makes showBottomBar true on the first frame.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route ?: "tab_home"
    // The index order must match the items list in the bottom bar and the selectedTab mapping. A
    // tap on item i navigates to tabRoutes[i].
    val tabRoutes = listOf("tab_home", "tab_category", "tab_bookshelf", "tab_personal")
    // Any route with the tab_ prefix counts as a tab. Detail, reader and settings routes hide the
    // bar and turn off the host-level fades.
    val showBottomBar = currentRoute.startsWith("tab_")

    // Restarts whenever showBottomBar or lifecycle changes, and leaving the tabs cancels it.
    // repeatOnLifecycle stops the loop while the host is below STARTED and starts a fresh loop on
    // return. originRefreshLoop re-checks the API origin and reloads the bootstrap when it moved.
    LaunchedEffect(showBottomBar, lifecycle) {
        if (!showBottomBar) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            originRefreshLoop(repository, bootstrapOriginState, bootstrapState, themeKeyState)
        }
    }

    // Read on every recomposition. The effects below use it as a key, so signing in, signing out
    // or switching accounts restarts them.
    val loggedUserId = bootstrap.user?.id
    // Set by the pay centre when an order is placed. While it names the signed-in user, it starts
    // the verification loop below and suppresses the separate balance and shelf-count fetches.
    val rechargeRefreshState = remember { mutableStateOf<RechargeRefresh?>(null) }
    val rechargeRefresh by rechargeRefreshState
    // Increments on every ON_RESUME. Because it keys the shelf/balance effect, that effect runs
    // again each time the host comes back to the foreground, even when the route and user are
    // unchanged.
    var shelfRefreshTick by remember { mutableIntStateOf(0) }
    // Keyed on lifecycle, so onDispose removes the observer before a new one is added. A second
    // live observer would raise the tick twice per resume.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) shelfRefreshTick += 1
        }
        lifecycle.addObserver(observer)
        YymhAppRootObserverDisposal(lifecycle, observer)
    }
    // Runs only when a tracking marker exists and its userId equals the signed-in user. While
    // RESUMED, rechargeRefreshLoop polls the balance and clears the marker when it is done. A pause
    // cancels the loop, and the next resume starts it again. Signing out or switching accounts
    // changes loggedUserId, which restarts the effect and makes it return early.
    LaunchedEffect(lifecycle, loggedUserId, rechargeRefresh) {
        val marker = rechargeRefresh ?: return@LaunchedEffect
        if (loggedUserId == null || marker.userId != loggedUserId) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            rechargeRefreshLoop(marker, repository, rechargeRefreshState, preferences, bootstrapState)
        }
    }
    // Keyed on route, user and resume tick. On the personal tab it refreshes the balance, unless
    // this user's recharge loop is already doing so. On any other tab route it fetches the shelf
    // update count. It does nothing when the user is signed out or a non-tab route is showing.
    LaunchedEffect(currentRoute, loggedUserId, shelfRefreshTick, shelfRefreshState.intValue) {
        if (loggedUserId != null && currentRoute == "tab_personal") {
            if (rechargeRefresh?.userId != loggedUserId) {
                refreshBalance(repository, preferences, bootstrapState, loggedUserId)
            }
            return@LaunchedEffect
        }
        if (loggedUserId == null || !showBottomBar) return@LaunchedEffect
        if (rechargeRefresh?.userId == loggedUserId) return@LaunchedEffect
        // Skipped while a recharge is being verified for this user, so the personal-tab refresh
        // and the shelf request do not run alongside that loop.
        val result = repository.fetchShelfUpdateCount()
        // Stops here if the keys changed while the request was running. A count fetched for an old
        // route, user or resume tick is then discarded instead of written.
        currentCoroutineContext().ensureActive()
        when (result) {
            is ApiResult.Ok -> {
                // Checks the user again against the current bootstrap, because the user may have
                // signed out or switched while the request ran. On Err the previous count stays.
                if (bootstrap.user?.id == loggedUserId) {
                    bootstrap = bootstrap.copy(shelfUpdateCnt = result.data)
                }
            }
            is ApiResult.Err -> Unit
        }
    }
    // Maps the route to a bar index. For example, tab_category gives 1 and tab_personal gives 3.
    // Detail routes fall through to 0, but the bar is hidden on them. The prefix check also
    // matches a category route that carries a suffix.
    val selectedTab = when {
        currentRoute.startsWith("tab_category") -> 1
        currentRoute == "tab_bookshelf" -> 2
        currentRoute == "tab_personal" -> 3
        else -> 0
    }

    YymhTheme(themeKey) {
        // The update prompt is composed only once a back stack entry exists, that is, after the
        // NavHost has installed its graph.
        if (navBackStackEntry != null) {
            AppUpdatePrompt()
        }
        // The bottom bar fades in over 110 ms while sliding up from a fifth of its height, so an
        // 80 px bar starts 16 px low. It leaves with a 90 ms fade while sliding down by a sixth,
        // about 13 px. Both slides use a low-stiffness spring.
        Scaffold(
            bottomBar = {
                AnimatedVisibility(
                    visible = showBottomBar,
                    enter = fadeIn(animationSpec = androidx.compose.animation.core.tween(110)) + slideInVertically(
                        animationSpec = spring(stiffness = Spring.StiffnessLow),
                        initialOffsetY = { it / 5 }
                    ),
                    exit = fadeOut(animationSpec = androidx.compose.animation.core.tween(90)) + slideOutVertically(
                        animationSpec = spring(stiffness = Spring.StiffnessLow),
                        targetOffsetY = { it / 6 }
                    )
                ) {
                    BottomBarContent(showBottomBar, selectedTab, loggedUserId, navController, bootstrapState, tabRoutes)
                }
            },
            snackbarHost = {
                SnackbarContent(snackbarHostState)
            }
        ) { innerPadding ->
            YymhAppRootContent(
                showBottomBar, navController, repository, preferences, scope, bootstrapState, readNoticeIdState,
                shelfRefreshState, themeKeyState, bootstrapOriginState, snackbarHostState, rechargeRefreshState,
            )(innerPadding)
        }
    }
}


/**
 * Reads baseUrl() before the request. If it differs from the origin of the data currently shown,
 * the bootstrap is cleared right away. After the request, the result is applied only if baseUrl()
 * has not changed in the meantime. For example, with bootstrapOrigin A and baseUrl B the bootstrap
 * is cleared; if the origin moves to C during the request, the result is dropped and the recorded
 * origin stays A, so the next call clears it again.
 */
suspend fun loadBootstrap(
    repository: AppRepository,
    bootstrapOrigin: MutableState<String>,
    bootstrap: MutableState<SiteBootstrap>,
    themeKey: MutableState<String>
) {
    val requestOrigin = repository.baseUrl()
    if (bootstrapOrigin.value != requestOrigin) bootstrap.value = SiteBootstrap()
    when (val result = repository.bootstrap()) {
        is ApiResult.Ok -> {
            // The origin, data and theme are written together, so bootstrapOrigin always names the
            // origin of the bootstrap that is shown. An Err leaves the state as it was, including
            // a state cleared just above.
            if (repository.baseUrl() == requestOrigin) {
                bootstrapOrigin.value = requestOrigin
                bootstrap.value = result.data
                // The theme is changed only when the bootstrap includes a user. A signed-out
                // bootstrap keeps the current theme.
                result.data.user?.let { themeKey.value = it.myui }
            }
        }
        is ApiResult.Err -> Unit
    }
}

/**
 * A fire-and-forget wrapper for callbacks that run outside coroutines. The current origin is read
 * when the call runs. Calls are not coalesced, so when two overlap, whichever finishes last
 * sets the bootstrap.
 */
fun refreshBootstrap(
    scope: CoroutineScope,
    repository: AppRepository,
    bootstrapOrigin: MutableState<String>,
    bootstrap: MutableState<SiteBootstrap>,
    themeKey: MutableState<String>
) {
    scope.launch {
        loadBootstrap(repository, bootstrapOrigin, bootstrap, themeKey)
    }
}

/**
 * Captures the origin and auth token before the request, and returns without a request when the
 * token is blank. The result is applied only if the shown user, the fetched profile id, the origin
 * and the token all still match the captured values and expectedUserId. Any other outcome,
 * including Err, leaves the bootstrap unchanged.
 */
suspend fun refreshBalance(
    repository: AppRepository,
    preferences: AppPreferences,
    bootstrap: MutableState<SiteBootstrap>,
    expectedUserId: Int
) {
    val requestOrigin = repository.baseUrl()
    val requestToken = preferences.authToken
    if (requestToken.isBlank()) return
    val result = repository.fetchProfile()
    // Discards the result if the calling effect was cancelled while fetchProfile ran, for example
    // after a route or user change.
    currentCoroutineContext().ensureActive()
    val user = bootstrap.value.user ?: return
    if (result is ApiResult.Ok && user.id == expectedUserId) {
        val profile = result.data.first
        if (profile.id == expectedUserId && repository.baseUrl() == requestOrigin && preferences.authToken == requestToken) {
            // Reads the bootstrap again rather than reusing an earlier copy, so only score and the
            // three VIP fields change and the rest of the user and bootstrap stays as it is. A
            // negative count in result.data.second is clamped, so -1 becomes 0.
            bootstrap.value = bootstrap.value.copy(
                user = user.copy(
                    score = profile.score,
                    vipActive = profile.vipActive,
                    vipLabel = profile.vipLabel,
                    vipHours = profile.vipHours
                ),
                shelfUpdateCnt = result.data.second.coerceAtLeast(0)
            )
        }
    }
}

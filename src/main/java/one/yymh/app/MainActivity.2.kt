/*
 * Builds the app's whole Compose UI. It shows a startup screen until DNS, the API origin and the
 * first site bootstrap have been handled, then a Scaffold with a four-tab bottom bar around a
 * NavHost that registers every route. One SiteBootstrap state lives in YymhAppRoot and carries the
 * signed-in user, the shelf update count, VIP, recharge and service data. The private helpers
 * loadBootstrap, refreshBootstrap and refreshBalance never hold that state; they replace it
 * through setter lambdas. Screens send changes back through callbacks that copy the bootstrap, so
 * the root composable is its only writer. Bootstrap polling, balance checks after a VIP recharge
 * and shelf-count refreshes run in effects tied to the passed-in lifecycle, so they pause while
 * the host is stopped or paused.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.CollectionsBookmark
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.data.WebViewDns
import one.yymh.app.theme.YymhTheme
import one.yymh.app.ui.screens.AppUpdatePrompt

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
    var themeKey by remember { mutableStateOf(preferences.themeKey) }
    // Holds an empty SiteBootstrap until the first load succeeds. While user is null, every screen
    // here treats the session as signed out.
    var bootstrap by remember { mutableStateOf(SiteBootstrap()) }
    // Records which base URL the current bootstrap data came from. loadBootstrap compares it with
    // repository.baseUrl() to notice an origin switch and drop data that belongs to the old
    // origin.
    var bootstrapOrigin by remember { mutableStateOf(repository.baseUrl()) }
    // Mirrors the stored read-notice id. The announcements callback updates both values together
    // so they stay equal.
    var readNoticeId by remember { mutableIntStateOf(preferences.readNoticeId) }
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
        loadBootstrap(repository, bootstrapOrigin, { bootstrapOrigin = it }, { bootstrap = it }, { themeKey = it })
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
    // return. The delay comes first, so a loop never fetches immediately after it starts.
    // bootstrapOrigin is a delegated state, so each pass reads its current value.
    LaunchedEffect(showBottomBar, lifecycle) {
        if (!showBottomBar) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                delay(BOOTSTRAP_POLL_INTERVAL_MILLIS)
                loadBootstrap(repository, bootstrapOrigin, { bootstrapOrigin = it }, { bootstrap = it }, { themeKey = it })
            }
        }
    }

    // Read on every recomposition. The effects below use it as a key, so signing in, signing out
    // or switching accounts restarts them.
    val loggedUserId = bootstrap.user?.id
    // Set by the recharge return and recharge orders screens through onVipRecharge. While it names
    // the signed-in user, it starts the verification loop below and suppresses the separate
    // balance and shelf-count fetches.
    var vipRechargeTracking by remember { mutableStateOf<RechargeRefresh?>(null) }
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
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Runs only when a tracking marker exists and its userId equals the signed-in user. While
    // RESUMED it calls refreshBalance RECHARGE_MAX_ATTEMPTS times, waiting
    // RECHARGE_VERIFY_INTERVAL_MILLIS after each call. A pause cancels the loop, and the next
    // resume restarts the count from the first attempt. Signing out or switching accounts changes
    // loggedUserId, which restarts the effect and makes it return early.
    LaunchedEffect(lifecycle, loggedUserId, vipRechargeTracking) {
        val marker = vipRechargeTracking ?: return@LaunchedEffect
        if (loggedUserId == null || marker.userId != loggedUserId) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            repeat(RECHARGE_MAX_ATTEMPTS) {
                refreshBalance(repository, preferences, { bootstrap }, { bootstrap = it }, loggedUserId)
                delay(RECHARGE_VERIFY_INTERVAL_MILLIS)
            }
            // Clears the marker only if it is still the one this loop started with. A newer marker
            // set by a screen in the meantime is left in place. Clearing changes a key, so the
            // effect restarts and exits at the null check.
            if (vipRechargeTracking == marker) vipRechargeTracking = null
        }
    }
    // Keyed on route, user and resume tick. On the personal tab it refreshes the balance, unless
    // this user's recharge loop is already doing so. On any other tab route it fetches the shelf
    // update count. It does nothing when the user is signed out or a non-tab route is showing.
    LaunchedEffect(currentRoute, loggedUserId, shelfRefreshTick) {
        if (loggedUserId != null && currentRoute == "tab_personal") {
            if (vipRechargeTracking?.userId != loggedUserId) {
                refreshBalance(repository, preferences, { bootstrap }, { bootstrap = it }, loggedUserId)
            }
            return@LaunchedEffect
        }
        if (loggedUserId == null || !showBottomBar) return@LaunchedEffect
        if (vipRechargeTracking?.userId == loggedUserId) return@LaunchedEffect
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
                    bootstrap = bootstrap.copy(shelfUpdateCount = result.data)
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
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        tonalElevation = 0.dp
                    ) {
                        // Each Triple holds a label, the outlined icon used when the tab is
                        // unselected and the filled icon used when it is selected. The fourth
                        // label depends on whether bootstrap.user is set.
                        val items = listOf(
                            Triple("首页", Icons.Outlined.Home, Icons.Filled.Home),
                            Triple("排行", Icons.Outlined.LocalFireDepartment, Icons.Filled.LocalFireDepartment),
                            Triple("书架", Icons.Outlined.CollectionsBookmark, Icons.Filled.CollectionsBookmark),
                            Triple(
                                if (bootstrap.user != null) "我的" else "登录",
                                Icons.Outlined.Person,
                                Icons.Filled.Person
                            )
                        )
                        items.forEachIndexed { index, item ->
                            NavigationBarItem(
                                selected = selectedTab == index,
                                onClick = {
                                    val targetRoute = tabRoutes[index]
                                    if (selectedTab != index) {
                                        // Tapping the tab that is already selected does nothing.
                                        // Otherwise the back stack is popped to tab_home while
                                        // saving the popped tabs' state. launchSingleTop prevents
                                        // a duplicate entry, and restoreState brings back the
                                        // target tab's saved state. As a result, Back from any tab
                                        // returns to home.
                                        navController.navigate(targetRoute) {
                                            popUpTo("tab_home") { saveState = true }
                                            launchSingleTop = true
                                            restoreState = true
                                        }
                                    }
                                },
                                icon = {
                                    Icon(
                                        imageVector = if (selectedTab == index) item.third else item.second,
                                        contentDescription = item.first
                                    )
                                },
                                label = { Text(item.first, style = MaterialTheme.typography.labelMedium) },
                                colors = NavigationBarItemDefaults.colors(
                                    indicatorColor = MaterialTheme.colorScheme.secondaryContainer
                                )
                            )
                        }
                    }
                }
            },
            snackbarHost = {
                AccountFeedbackHost(snackbarHostState)
            }
        ) { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = "tab_home",
                modifier = Modifier.padding(innerPadding)
                    .background(MaterialTheme.colorScheme.background),
                enterTransition = {
                    if (showBottomBar) fadeIn(
                        animationSpec = androidx.compose.animation.core.tween(110)
                    ) else androidx.compose.animation.EnterTransition.None
                },
                exitTransition = {
                    if (showBottomBar) fadeOut(
                        animationSpec = androidx.compose.animation.core.tween(90)
                    ) else androidx.compose.animation.ExitTransition.None
                },
                popEnterTransition = {
                    if (showBottomBar) fadeIn(
                        animationSpec = androidx.compose.animation.core.tween(110)
                    ) else androidx.compose.animation.EnterTransition.None
                },
                popExitTransition = {
                    if (showBottomBar) fadeOut(
                        animationSpec = androidx.compose.animation.core.tween(90)
                    ) else androidx.compose.animation.ExitTransition.None
                }
            ) {
                // Each tab route sets its own fades, which override the NavHost defaults, so
                // switching tabs always fades. The host-level transitions apply to the other
                // routes. They fade only while showBottomBar is true and are otherwise instant.
                composable(
                    route = "tab_home",
                    enterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(110)) },
                    exitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(90)) },
                    popEnterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(110)) },
                    popExitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(90)) }
                ) {
                    // homeRankingEnabled is read from preferences each time this destination
                    // composes. It is not held in state here.
                    HomeScreen(navController, snackbarHostState, preferences.homeRankingEnabled)
                }
                composable(
                    route = "tab_category",
                    enterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(110)) },
                    exitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(90)) },
                    popEnterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(110)) },
                    popExitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(90)) }
                ) { CategoryScreen(navController, snackbarHostState) }
                // A sign-in completed from the bookshelf reloads the bootstrap in the background,
                // so the user, theme and tab label update once the request returns.
                composable(
                    route = "tab_bookshelf",
                    enterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(110)) },
                    exitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(90)) },
                    popEnterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(110)) },
                    popExitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(90)) }
                ) { BookshelfScreen(navController, snackbarHostState, onLoginSuccess = { refreshBootstrap(scope, repository, { bootstrapOrigin }, { bootstrapOrigin = it }, { bootstrap = it }, { themeKey = it }) }) }
                composable(
                    route = "tab_personal",
                    enterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(110)) },
                    exitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(90)) },
                    popEnterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(110)) },
                    popExitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(90)) }
                ) {
                    // Shows the personal center when a user is present, and otherwise the sign-in
                    // card under the same route. Every onUserUpdated callback in this host sets
                    // shelfUpdateCount to 0 along with the new user.
                    val currentUser = bootstrap.user
                    if (currentUser != null) {
                        PersonalCenterScreen(
                            navController = navController,
                            user = currentUser,
                            repository = repository,
                            preferences = preferences,
                            snackbarHostState = snackbarHostState,
                            onUserUpdated = { updated ->
                                bootstrap = bootstrap.copy(
                                    user = updated,
                                    shelfUpdateCount = 0
                                )
                            }
                        )
                    } else {
                        PlaceholderScreen("我的") { innerPadding ->
                            SignInEntryCard(
                                onLogin = { navController.navigate(Routes.LOGIN) },
                                onRegister = { navController.navigate(Routes.REGISTER) },
                                modifier = Modifier.fillMaxSize().padding(innerPadding)
                            )
                        }
                    }
                }
                // Missing route arguments become an empty string through orEmpty, so the screen
                // always receives a non-null type.
                composable(
                    route = Routes.HOME_LIST,
                    arguments = listOf(navArgument("type") { type = NavType.StringType })
                ) { backStackEntry ->
                    val type = backStackEntry.arguments?.getString("type").orEmpty()
                    HomeListScreen(type, navController, snackbarHostState)
                }
                composable(Routes.HOME_SEARCH) {
                    SearchScreen(navController, snackbarHostState)
                }
                // Both query and filters are read as strings and default to an empty string when
                // absent.
                composable(
                    route = Routes.HOME_SEARCH_RESULTS,
                    arguments = listOf(
                        navArgument("query") { type = NavType.StringType },
                        navArgument("filters") { type = NavType.StringType }
                    )
                ) { backStackEntry ->
                    val query = backStackEntry.arguments?.getString("query").orEmpty()
                    val filters = backStackEntry.arguments?.getString("filters").orEmpty()
                    SearchResultsScreen(query, filters, navController, snackbarHostState)
                }
                // The three listing routes share ListingScreen and differ only in the listingType
                // string passed to it.
                composable(Routes.HOME_RANKING) {
                    ListingScreen(listingType = "rank", navController = navController, snackbarHostState = snackbarHostState)
                }
                composable(Routes.HOME_LATEST) {
                    ListingScreen(listingType = "update", navController = navController, snackbarHostState = snackbarHostState)
                }
                composable(Routes.HOME_FREE) {
                    ListingScreen(listingType = "free", navController = navController, snackbarHostState = snackbarHostState)
                }
                composable(
                    route = Routes.CATEGORY_BROWSER,
                    arguments = listOf(
                        navArgument("type") { type = NavType.StringType },
                        navArgument("value") { type = NavType.StringType }
                    )
                ) { backStackEntry ->
                    val type = backStackEntry.arguments?.getString("type").orEmpty()
                    val value = backStackEntry.arguments?.getString("value").orEmpty()
                    CategoryBrowserScreen(type, value, navController, snackbarHostState)
                }
                // Signed-out users get a sign-in card in place of the history screen. The route
                // itself stays on the back stack.
                composable(Routes.HISTORY) {
                    if (bootstrap.user == null) {
                        PlaceholderScreen("阅读历史") { innerPadding ->
                            SignInEntryCard(
                                onLogin = { navController.navigate(Routes.LOGIN) },
                                onRegister = { navController.navigate(Routes.REGISTER) },
                                modifier = Modifier.fillMaxSize().padding(innerPadding)
                            )
                        }
                    } else {
                        HistoryScreen(navController, snackbarHostState)
                    }
                }
                composable(Routes.ANNOUNCEMENTS) {
                    // Writes the read id to preferences first and then mirrors it into state,
                    // keeping the two values equal.
                    AnnouncementsScreen(navController, snackbarHostState) { noticeId ->
                        preferences.readNoticeId = noticeId
                        readNoticeId = noticeId
                    }
                }
                // Reads vipActivation, recharge and services straight from the bootstrap, so a
                // poll or refresh that replaces the bootstrap recomposes the screen with the new
                // data.
                composable(Routes.VIP_CENTER) {
                    VipCenterScreen(
                        activation = bootstrap.vipActivation,
                        recharge = bootstrap.recharge,
                        services = bootstrap.services,
                        navController = navController,
                        snackbarHostState = snackbarHostState
                    )
                }
                // Reachable through two deep-link patterns that both carry orderId and kind.
                // onVipRecharge stores the tracking marker that starts the balance verification
                // loop above. The exit fades use REGISTER_SUCCESS_FADE_OUT_MILLIS.
                composable(
                    route = Routes.RECHARGE_RETURN,
                    deepLinks = listOf(
                        navDeepLink { uriPattern = "yymh://payment/return?orderId={orderId}&kind={kind}" },
                        navDeepLink { uriPattern = "https://comics.example/payment/return?orderId={orderId}&kind={kind}" }
                    ),
                    exitTransition = {
                        fadeOut(
                            animationSpec = androidx.compose.animation.core.tween(REGISTER_SUCCESS_FADE_OUT_MILLIS)
                        )
                    },
                    popExitTransition = {
                        fadeOut(
                            animationSpec = androidx.compose.animation.core.tween(REGISTER_SUCCESS_FADE_OUT_MILLIS)
                        )
                    }
                ) { navBackStackEntry ->
                    RechargeReturnScreen(
                        orderId = navBackStackEntry.arguments?.getString(ARG_ORDER_ID).orEmpty(),
                        kind = navBackStackEntry.arguments?.getString(ARG_KIND).orEmpty(),
                        repository = repository,
                        preferences = preferences,
                        vipRechargeTracking = vipRechargeTracking,
                        onVipRecharge = { vipRechargeTracking = it },
                        onOpenVipCenter = { navController.safePop() },
                        onOpenServices = { navController.navigate(Routes.SERVICES) },
                        onOpenExchange = { navController.navigate(Routes.POINTS_EXCHANGE) },
                        onExit = { navController.navigate(Routes.SPLASH) },
                        onUserUpdated = { updated ->
                            bootstrap = bootstrap.copy(user = updated, shelfUpdateCount = 0)
                        }
                    )
                }
                // Uses its own shorter fades, 95 ms in and 70 ms out, instead of the host
                // defaults.
                composable(
                    route = Routes.SERVICES,
                    enterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(95)) },
                    popEnterTransition = { fadeIn(animationSpec = androidx.compose.animation.core.tween(95)) },
                    exitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(70)) },
                    popExitTransition = { fadeOut(animationSpec = androidx.compose.animation.core.tween(70)) }
                ) {
                    ServicesScreen(
                        services = bootstrap.services,
                        recharge = bootstrap.recharge,
                        repository = repository,
                        navController = navController,
                        snackbarHostState = snackbarHostState
                    )
                }
                composable(Routes.POINTS_EXCHANGE) {
                    PointsExchangeScreen(
                        user = bootstrap.user,
                        services = bootstrap.services,
                        repository = repository,
                        navController = navController,
                        snackbarHostState = snackbarHostState,
                        onUserUpdated = { updated ->
                            bootstrap = bootstrap.copy(user = updated, shelfUpdateCount = 0)
                        }
                    )
                }
                composable(Routes.RECHARGE_ORDERS) {
                    RechargeOrdersScreen(
                        repository = repository,
                        preferences = preferences,
                        vipRechargeTracking = vipRechargeTracking,
                        onVipRecharge = { vipRechargeTracking = it },
                        onUserUpdated = { updated ->
                            bootstrap = bootstrap.copy(user = updated, shelfUpdateCount = 0)
                        },
                        snackbarHostState = snackbarHostState,
                        navController = navController
                    )
                }
                composable(Routes.ABOUT) {
                    AboutScreen(navController, snackbarHostState)
                }
                // Opens from four deep-link shapes, with the episode given either as a query
                // parameter or as a path segment. On exit it is kept until transitions finish, and
                // when it is popped back to it appears with no enter animation.
                composable(
                    route = Routes.READER,
                    deepLinks = listOf(
                        navDeepLink { uriPattern = "yymh://comic/{comicId}?episode={episodeId}" },
                        navDeepLink { uriPattern = "https://comics.example/comic/{comicId}?episode={episodeId}" },
                        navDeepLink { uriPattern = "yymh://comic/{comicId}/chapter/{episodeId}" },
                        navDeepLink { uriPattern = "https://comics.example/comic/{comicId}/chapter/{episodeId}" }
                    ),
                    exitTransition = {
                        androidx.compose.animation.ExitTransition.KeepUntilTransitionsFinished
                    },
                    popEnterTransition = {
                        androidx.compose.animation.EnterTransition.None
                    }
                ) {
                    ReaderScreen(navController, snackbarHostState)
                }
                // Has no enter animation and opens from a single custom-scheme deep link that
                // carries only the comic id.
                composable(
                    route = Routes.COMIC_DETAIL,
                    deepLinks = listOf(
                        navDeepLink { uriPattern = "yymh://comic/{comicId}" }
                    ),
                    enterTransition = {
                        androidx.compose.animation.EnterTransition.None
                    }
                ) {
                    ComicDetailScreen(navController, snackbarHostState)
                }
                composable(Routes.LOGIN) {
                    // Success reloads the bootstrap in the composable's own scope. The request
                    // therefore keeps running after this screen is popped and is cancelled only if
                    // the root leaves composition.
                    LoginScreen(navController, snackbarHostState) {
                        refreshBootstrap(scope, repository, { bootstrapOrigin }, { bootstrapOrigin = it }, { bootstrap = it }, { themeKey = it })
                    }
                }
                composable(Routes.REGISTER) {
                    RegisterScreen(navController, snackbarHostState) {
                        refreshBootstrap(scope, repository, { bootstrapOrigin }, { bootstrapOrigin = it }, { bootstrap = it }, { themeKey = it })
                    }
                }
                // A signed-out user is popped once for this entry, because the effect is keyed on
                // the entry id, and nothing is drawn. The param grade selects gradeOptions; any
                // other value, including an empty one, selects chineseOptions.
                composable(
                    route = Routes.SETTING_SELECT,
                    arguments = listOf(
                        navArgument("param") { type = NavType.StringType },
                        navArgument("title") { type = NavType.StringType }
                    )
                ) { backStackEntry ->
                    if (bootstrap.user == null) {
                        LaunchedEffect(backStackEntry.id) { navController.safePop() }
                        return@composable
                    }
                    val param = backStackEntry.arguments?.getString("param").orEmpty()
                    val title = backStackEntry.arguments?.getString("title").orEmpty()
                    val options = when (param) {
                        "grade" -> preferences.gradeOptions
                        else -> preferences.chineseOptions
                    }
                    SettingSelectScreen(title, param, options, preferences, navController, snackbarHostState)
                }
                // Guarded like the setting selector. isRadio is true only when type equals radio,
                // and every other argument defaults to an empty string.
                composable(
                    route = Routes.PROFILE_SELECT,
                    arguments = listOf(
                        navArgument("key") { type = NavType.StringType },
                        navArgument("name") { type = NavType.StringType },
                        navArgument("oldValue") { type = NavType.StringType },
                        navArgument("type") { type = NavType.StringType },
                        navArgument("options") { type = NavType.StringType }
                    )
                ) { backStackEntry ->
                    if (bootstrap.user == null) {
                        LaunchedEffect(backStackEntry.id) { navController.safePop() }
                        return@composable
                    }
                    val key = backStackEntry.arguments?.getString("key").orEmpty()
                    val name = backStackEntry.arguments?.getString("name").orEmpty()
                    val oldValue = backStackEntry.arguments?.getString("oldValue").orEmpty()
                    val type = backStackEntry.arguments?.getString("type").orEmpty()
                    @Suppress("UNCHECKED_CAST")
                    val options = backStackEntry.arguments?.getSerializable("options") as? ArrayList<String> ?: emptyList<String>()
                    ProfileSelectScreen(title = name, fieldName = key, oldValue = oldValue, isRadio = type == "radio", options = options, repository = repository, preferences = preferences, navController = navController, snackbarHostState = snackbarHostState, onBootstrapRefresh = { refreshBootstrap(scope, repository, { bootstrapOrigin }, { bootstrapOrigin = it }, { bootstrap = it }, { themeKey = it }) })
                }
                composable(Routes.EDIT_USERNAME) {
                    EditUsernameScreen(bootstrap.user, repository, preferences, navController, snackbarHostState) {
                        refreshBootstrap(scope, repository, { bootstrapOrigin }, { bootstrapOrigin = it }, { bootstrap = it }, { themeKey = it })
                    }
                }
                composable(
                    route = Routes.EDIT_PASSWORD,
                    arguments = listOf(navArgument("mode") { type = NavType.StringType })
                ) { backStackEntry ->
                    val mode = backStackEntry.arguments?.getString("mode").orEmpty()
                    EditPasswordScreen(mode, repository, navController, snackbarHostState)
                }
                composable(Routes.EDIT_EMAIL) {
                    EditEmailScreen(bootstrap.user, repository, navController, snackbarHostState) {
                        refreshBootstrap(scope, repository, { bootstrapOrigin }, { bootstrapOrigin = it }, { bootstrap = it }, { themeKey = it })
                    }
                }
                // The six routes share one SettingsScreen, which uses initialRoute to pick its
                // section. A signed-out user is popped back. Logout clears the session, drops the
                // user and shelf state, restores the stored theme and then starts the auth gate.
                listOf(
                    Routes.SETTINGS,
                    Routes.HOTSPOT_SETTINGS,
                    Routes.CLEAR_CACHE,
                    Routes.SUPPORT,
                    Routes.QUESTION,
                    Routes.QUESTION_DETAIL
                ).forEach { route ->
                    composable(route) {
                        val settingsUser = bootstrap.user
                        if (settingsUser == null) {
                            LaunchedEffect(route) { navController.safePop() }
                        } else {
                            SettingsScreen(settingsUser, repository, preferences, navController, snackbarHostState,
                                onLogout = {
                                    repository.clearSession()
                                    bootstrap = bootstrap.copy(user = null)
                                    themeKey = preferences.themeKey
                                    startGlobalAuthGate(navController, snackbarHostState)
                                },
                                onUserUpdated = { updated ->
                                    bootstrap = bootstrap.copy(user = updated, shelfUpdateCount = 0)
                                },
                                onThemeChanged = { newTheme ->
                                    preferences.themeKey = newTheme
                                    themeKey = newTheme
                                },
                                initialRoute = route
                            )
                        }
                    }
                }
                // The id argument defaults to an empty string, so the route also opens without an
                // id; an existing id is passed on to the screen.
                composable(
                    route = Routes.QUESTION_ASK,
                    arguments = listOf(navArgument("id") { type = NavType.StringType; defaultValue = "" })
                ) { backStackEntry ->
                    val existingId = backStackEntry.arguments?.getString("id").orEmpty()
                    AskQuestionScreen(bootstrap.user, repository, navController, snackbarHostState, existingId)
                }
            }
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

/*
 * Supplies the app's navigation graph as composable content that receives the outer padding, keeps
 * or drops the bottom inset depending on whether the bottom bar is shown, and maps each route
 * string to its screen. The same NavHostController both hosts the graph and is handed to every
 * screen, so screens move between each other using these route strings. The state holders passed
 * to the constructor are shared by reference, so a write to bootstrap, themeKey, bootstrapOrigin
 * or a refresh counter from one screen is visible to every other screen that reads the same
 * holder.
 */
package one.yymh.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap

/**
 * Implements the composable (PaddingValues) -> Unit function type, so an instance can be passed
 * wherever a content lambda taking padding is expected.
 */
internal class YymhAppRootContent(
    private val showBottomBar: Boolean,
    private val navController: NavHostController,
    private val repository: AppRepository,
    private val preferences: AppPreferences,
    private val scope: CoroutineScope,
    private val bootstrap: MutableState<SiteBootstrap>,
    private val readNoticeId: MutableIntState,
    private val shelfRefresh: MutableIntState,
    private val themeKey: MutableState<String>,
    private val bootstrapOrigin: MutableState<String>,
    private val accountFeedback: SnackbarHostState,
    private val rechargeRefresh: MutableState<RechargeRefresh?>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Only the bottom inset is applied; top and side insets from innerPadding are ignored
        // here. When hidden, the inset times 0f gives zero Dp, so the content reaches the bottom
        // edge.
        val contentBottomPadding = if (showBottomBar) {
            innerPadding.calculateBottomPadding()
        } else {
            // no bottom inset while the bottom bar is hidden
            innerPadding.calculateBottomPadding() * 0f
        }
        Box(
            Modifier
                .fillMaxSize()
                .padding(bottom = contentBottomPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // "tab_home" is the start destination, so it is the first screen shown when the graph
            // is created.
            NavHost(
                navController,
                "tab_home"
            ) {
                // readNoticeId is handed only to the home route, and shelfRefresh only to the
                // bookshelf route below.
                composable("tab_home") { HomeRoute(repository, preferences, navController, bootstrap, readNoticeId)(this, it) }
                composable("drama") { with(DramaEntry(navController)) { Content(it) } }
                composable("tab_category") { ComicCategoryDestination(repository, navController, bootstrap)(this, it) }
                composable("category_novel") { NovelCategoryDestination(repository, navController, bootstrap)(this, it) }
                composable("tab_bookshelf") { with(AppRootBookshelfRoute(repository, navController, bootstrap, shelfRefresh)) { invoke(it) } }
                composable("tab_personal") { with(AppRootPersonalRoute(repository, navController, scope, bootstrap)) { invoke(it) } }
                // The id argument is declared as an Int and read by the route from its back stack
                // entry.
                composable("book/{id}", listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.IntType })) { with(AppRootWorkDetailRoute(repository, navController, bootstrap)) { invoke(it) } }
                composable("novel/{id}", listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.IntType })) { BookDetailRoute(repository, navController, bootstrap)(this, it) }
                composable("comic_reader/{cid}", listOf(androidx.navigation.navArgument("cid") { type = androidx.navigation.NavType.IntType })) { ComicReaderRoute(repository, preferences, navController, bootstrap)(this, it) }
                composable("novel_reader/{cid}", listOf(androidx.navigation.navArgument("cid") { type = androidx.navigation.NavType.IntType })) { with(NovelReaderEntry(repository, preferences, navController)) { Content(it) } }
                composable("toplist") { with(ToplistEntry(repository, navController)) { Content(it) } }
                // The only route whose argument is a String rather than an Int.
                composable("page/{w}", listOf(androidx.navigation.navArgument("w") { type = androidx.navigation.NavType.StringType })) { with(UpdatePageEntry(repository, navController)) { Content(it) } }
                composable("search") { with(SearchEntry(repository, preferences, navController, bootstrap)) { Content(it) } }
                composable("novel_home") { with(NovelHomeEntry(repository, navController)) { Content(it) } }
                // Login and register get the same shared state, including themeKey,
                // bootstrapOrigin and the snackbar host used for account messages.
                composable("login") { LoginRouteContent(repository, navController, scope, bootstrap, themeKey, bootstrapOrigin, accountFeedback)(this, it) }
                composable("register") { RegisterRouteContent(repository, navController, scope, bootstrap, themeKey, bootstrapOrigin, accountFeedback)(this, it) }
                composable("forgot") { ForgotRouteContent(repository, navController, scope, accountFeedback)(this, it) }
                composable("theme") { ThemePickerRoute(repository, navController, preferences, themeKey)(this, it) }
                composable("task") { TaskCenterRoute(repository, navController, scope, bootstrap, bootstrapOrigin, themeKey)(this, it) }
                composable("lucky") { LuckyWheelRoute(repository, navController, bootstrap)(this, it) }
                // Pay is the only route that receives rechargeRefresh.
                composable("pay") { PayCenterRoute(repository, navController, bootstrap, rechargeRefresh)(this, it) }
                composable("notices") { NoticeListRoute(repository, navController, bootstrap)(this, it) }
                composable("notice/{id}", listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.IntType })) { NoticeDetailRoute(repository, navController)(this, it) }
                composable("feedback") { FeedbackDestination(repository, navController)(this, it) }
                composable("record") { ConsumeRecordDestination(repository, navController)(this, it) }
                composable("bind_email") { BindEmailDestination(repository, navController, scope, bootstrapOrigin, bootstrap, themeKey)(this, it) }
                composable("security") { SecuritySettingsDestination(repository, navController, scope, bootstrapOrigin, bootstrap, themeKey)(this, it) }
            }
        }
    }
}

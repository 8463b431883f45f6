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
private class YymhAppRootContent(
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
                composable("tab_home") { TabHome(repository, preferences, navController, bootstrap, readNoticeId) }
                composable("drama") { Drama(navController) }
                composable("tab_category") { TabCategory(repository, navController, bootstrap) }
                composable("category_novel") { CategoryNovel(repository, navController, bootstrap) }
                composable("tab_bookshelf") { TabBookshelf(repository, navController, bootstrap, shelfRefresh) }
                composable("tab_personal") { TabPersonal(repository, navController, scope, bootstrap) }
                // The id argument is declared as an Int but is not passed to Book; the screen only
                // gets the controller and must read the argument from the navigation back stack.
                composable("book/{id}", listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.IntType })) { Book(repository, navController, bootstrap) }
                composable("novel/{id}", listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.IntType })) { Novel(repository, navController, bootstrap) }
                composable("comic_reader/{cid}", listOf(androidx.navigation.navArgument("cid") { type = androidx.navigation.NavType.IntType })) { ComicReader(repository, preferences, navController, bootstrap) }
                composable("novel_reader/{cid}", listOf(androidx.navigation.navArgument("cid") { type = androidx.navigation.NavType.IntType })) { NovelReader(repository, preferences, navController) }
                composable("toplist") { Toplist(repository, navController) }
                // The only route whose argument is a String rather than an Int.
                composable("page/{w}", listOf(androidx.navigation.navArgument("w") { type = androidx.navigation.NavType.StringType })) { Page(repository, navController) }
                composable("search") { Search(repository, preferences, navController, bootstrap) }
                composable("novel_home") { NovelHome(repository, navController) }
                // Login and register get the same shared state, including themeKey,
                // bootstrapOrigin and the snackbar host used for account messages.
                composable("login") { Login(repository, navController, scope, bootstrap, themeKey, bootstrapOrigin, accountFeedback) }
                composable("register") { Register(repository, navController, scope, bootstrap, themeKey, bootstrapOrigin, accountFeedback) }
                composable("forgot") { Forgot(repository, navController, scope, accountFeedback) }
                composable("theme") { Theme(repository, navController, preferences, themeKey) }
                composable("task") { Task(repository, navController, scope, bootstrap, bootstrapOrigin, themeKey) }
                composable("lucky") { Lucky(repository, navController, bootstrap) }
                // Pay is the only route that receives rechargeRefresh.
                composable("pay") { Pay(repository, navController, bootstrap, rechargeRefresh) }
                composable("notices") { Notices(repository, navController, bootstrap) }
                composable("notice/{id}", listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.IntType })) { Notice(repository, navController) }
                composable("feedback") { Feedback(repository, navController) }
                composable("record") { Record(repository, navController) }
                composable("bind_email") { BindEmail(repository, navController, scope, bootstrap, bootstrapOrigin, themeKey) }
                composable("security") { Security(repository, navController, scope, bootstrapOrigin, bootstrap, themeKey) }
            }
        }
    }
}

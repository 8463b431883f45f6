/*
 * Turns the bookshelf screen into a navigation destination. It reads login state from the shared
 * bootstrap, maps screen callbacks to route strings, and bumps a shared refresh counter whenever
 * the shelf reloads.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.BookshelfScreen

internal class AppRootBookshelfRoute(
    private val repository: AppRepository,
    private val navController: NavHostController,
    private val bootstrap: MutableState<SiteBootstrap>,
    private val shelfRefresh: MutableIntState,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Read during composition, so a login or logout elsewhere recomposes this screen with the
        // new flag.
        val loggedIn = bootstrap.value.user != null
        // Each finished refresh adds one to the shared counter (3 becomes 4), so observers see a
        // new value even when the shelf data is unchanged.
        BookshelfScreen(
            repo = repository,
            isLoggedIn = loggedIn,
            onShelfChanged = { shelfRefresh.intValue = shelfRefresh.intValue + 1 },
            onRequireLogin = { navController.navigate("login") },
            onOpenBook = { bookId -> navController.navigate("book/$bookId") },
            onOpenNovel = { novelId -> navController.navigate("novel/$novelId") }
        )
    }
}

/*
 * Shows the detail page for a work whose id comes from the back stack entry. Login state comes
 * from the shared bootstrap, and reader, book and login actions become navigations, while back
 * just pops this entry.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.WorkDetailScreen

internal class AppRootWorkDetailRoute(
    private val repository: AppRepository,
    private val navController: NavHostController,
    private val bootstrap: MutableState<SiteBootstrap>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Falls back to 0 when the entry has no arguments; Bundle.getInt also returns 0 for a
        // missing key, so both cases reach the screen as id 0.
        val workId = entry.arguments?.getInt("id") ?: 0
        val loggedIn = bootstrap.value.user != null

        WorkDetailScreen(
            repository = repository,
            id = workId,
            isComic = true,
            loggedIn = loggedIn,
            onBack = { navController.popBackStack() },
            onOpenLogin = { navController.navigate("login") },
            onOpenReader = { chapterId ->
                navController.navigate("comic_reader/$chapterId")
            },
            onOpenBook = { bookId ->
                navController.navigate("book/$bookId")
            }
        )
    }
}

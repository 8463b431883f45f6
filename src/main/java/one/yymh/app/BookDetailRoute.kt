/*
 * Shows the detail screen for the novel whose id comes from the back stack entry, always with
 * isComic off. Its back, login, read and related-work actions become navigation calls on the
 * shared controller, and login state is taken from the shared bootstrap on each recomposition.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.WorkDetailScreen

internal class BookDetailRoute(
    private val repository: AppRepository,
    private val navController: NavHostController,
    private val bootstrap: MutableState<SiteBootstrap>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle gives id 0, which is passed to the screen unchanged.
        val bookId = entry.arguments?.getInt("id") ?: 0
        val isLoggedIn = bootstrap.value.user != null
        // The explicit Unit type lets the lambda discard the Boolean that popBackStack returns.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onLoginClick = remember(navController) { { navController.navigate("login") } }
        val onReadClick = remember(navController) { { id: Int -> navController.navigate("novel_reader/$id") } }
        val onNovelClick = remember(navController) { { workId: Int -> navController.navigate("novel/$workId") } }
        WorkDetailScreen(
            repository = repository,
            id = bookId,
            isComic = false,
            loggedIn = isLoggedIn,
            onBack = onBack,
            onOpenLogin = onLoginClick,
            onOpenReader = onReadClick,
            onOpenBook = onNovelClick,
        )
    }
}

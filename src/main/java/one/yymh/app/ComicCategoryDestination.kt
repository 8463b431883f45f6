/*
 * Renders the category screen with initialNovel off. It passes the repository and both the comic
 * and novel ticais lists from the current site bootstrap. Clicks become route strings on the shared
 * NavHostController, so those routes must exist in the navigation graph.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.CategoryScreen

class ComicCategoryDestination(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val bootstrap: MutableState<SiteBootstrap>,
) : SubRouteDestination {
    @Composable
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both click callbacks are wired even with initialNovel false, so the screen can open a
        // book or a novel route, whichever it emits.
        CategoryScreen(
            repo = repo,
            comicGenres = currentBootstrap(bootstrap).comicTicais,
            novelGenres = currentBootstrap(bootstrap).novelTicais,
            initialNovel = false,
            onOpenBook = { id -> navController.navigate("book/$id") },
            onOpenNovel = { id -> navController.navigate("novel/$id") },
        )
    }
}

/*
 * Renders the same category screen as the comic variant, but with initialNovel set to true; that
 * flag is the only difference between the two destinations. Both ticais lists are read from the
 * shared bootstrap state when this destination composes.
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

class NovelCategoryDestination(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val bootstrap: MutableState<SiteBootstrap>,
) : SubRouteDestination {
    @Composable
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // An id of 7 navigates to "book/7" from onOpenBook, or to "novel/7" from onOpenNovel.
        CategoryScreen(
            repo = repo,
            comicGenres = currentBootstrap(bootstrap).comicTicais,
            novelGenres = currentBootstrap(bootstrap).novelTicais,
            initialNovel = true,
            onOpenBook = { id -> navController.navigate("book/$id") },
            onOpenNovel = { id -> navController.navigate("novel/$id") },
        )
    }
}

/*
 * Hosts the search destination. It derives login status and the two ticais lists from the shared
 * bootstrap state, then passes them to SearchScreen with the repository, preferences and
 * navigation callbacks.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.SearchScreen

internal class SearchEntry(
    private val repository: AppRepository,
    private val preferences: AppPreferences,
    private val navController: NavHostController,
    private val bootstrapState: MutableState<SiteBootstrap>,
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // The user counts as authenticated exactly when user is non-null.
        val isAuthenticated = bootstrapState.value.user != null
        val comicTicais = bootstrapState.value.comicTicais
        val novelTicais = bootstrapState.value.novelTicais
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Comic results open book/{id} and novel results open novel/{nid}. Both push a new route
        // without popping the search screen.
        val onNavigateBook: (Int) -> Unit = remember(navController) { { id -> navController.navigate("book/$id") } }
        val onNavigateNovelDetail: (Int) -> Unit = remember(navController) { { nid -> navController.navigate("novel/$nid") } }
        SearchScreen(
            repo = repository,
            prefs = preferences,
            isLoggedIn = isAuthenticated,
            comicGenres = comicTicais,
            novelGenres = novelTicais,
            onBack = onBack,
            onOpenBook = onNavigateBook,
            onOpenNovel = onNavigateNovelDetail,
        )
    }
}

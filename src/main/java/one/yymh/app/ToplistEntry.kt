/*
 * Hosts the toplist destination by passing the repository to ToplistScreen, along with callbacks
 * that go back or open a book route.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.ui.screens.ToplistScreen

internal class ToplistEntry(
    private val repository: AppRepository,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // Callbacks are remembered per navController, so the screen gets the same lambda instances
        // across recompositions.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onNavigateBook: (Int) -> Unit = remember(navController) { { id -> navController.navigate("book/$id") } }
        ToplistScreen(
            repo = repository,
            onBack = onBack,
            onOpenBook = onNavigateBook,
        )
    }
}

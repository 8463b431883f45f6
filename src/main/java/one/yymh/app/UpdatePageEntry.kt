/*
 * Hosts the update page destination. It takes the w argument as the weekday and passes it, the
 * repository, and back and book callbacks to UpdatePageScreen.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.ui.screens.UpdatePageScreen

internal class UpdatePageEntry(
    private val repository: AppRepository,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // When there is no arguments bundle or w is absent, the screen gets "newest" instead.
        val weekday = entry.arguments?.getString("w") ?: "newest"
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Each book id becomes a book/{id} route pushed on top of this screen, so going back
        // returns here.
        val onNavigateBook: (Int) -> Unit = remember(navController) { { id -> navController.navigate("book/$id") } }
        UpdatePageScreen(
            repo = repository,
            initialW = weekday,
            onBack = onBack,
            onOpenBook = onNavigateBook,
        )
    }
}

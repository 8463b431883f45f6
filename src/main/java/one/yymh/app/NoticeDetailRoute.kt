/*
 * Shows a single notice whose id comes from the back-stack entry's arguments.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.ui.screens.NoticeDetailScreen

class NoticeDetailRoute(
    private val repo: AppRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Without an arguments bundle the id falls back to 0, and Bundle.getInt also gives 0 for
        // an absent key, so 0 stands for no id given.
        val id = entry.arguments?.getInt("id") ?: 0
        NoticeDetailScreen(
            repo = repo,
            id = id,
            onBack = { navController.popBackStack() }
        )
    }
}

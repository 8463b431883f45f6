/*
 * Shows the feedback screen backed by the repository. Its back action pops the shared back stack,
 * which returns to whichever route opened feedback, so this destination must not be the start of
 * the graph.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.ui.screens.FeedbackScreen

class FeedbackDestination(
    private val repo: AppRepository,
    private val navController: NavHostController,
) : SubRouteDestination {
    @Composable
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        FeedbackScreen(
            repo = repo,
            onBack = { navController.popBackStack() },
        )
    }
}

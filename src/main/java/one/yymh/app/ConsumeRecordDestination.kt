/*
 * Shows the consume record list. Opening a record maps its type and id to a reader route, while
 * back pops the stack.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.ui.screens.ConsumeRecordScreen

class ConsumeRecordDestination(
    private val repo: AppRepository,
    private val navController: NavHostController,
) : SubRouteDestination {
    @Composable
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ConsumeRecordScreen(
            repo = repo,
            onBack = { navController.popBackStack() },
            onOpenRecord = { targetType, targetId ->
                navController.navigate(
                    when (targetType) {
                        // Only targetType 2 goes to the novel reader, and every other value falls
                        // through to the comic reader. With id 15, targetType 2 gives
                        // "novel_reader/15" and targetType 1 gives "comic_reader/15".
                        2 -> "novel_reader/$targetId"
                        else -> "comic_reader/$targetId"
                    },
                )
            },
        )
    }
}

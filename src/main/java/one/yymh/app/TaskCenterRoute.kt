/*
 * Presents the task center for the user held in the shared bootstrap state, sending login to the
 * email-binding destination and back to the previous entry. A refresh hands the shared bootstrap,
 * origin and theme states to refreshBootstrap, so its results land in state that other routes also
 * read.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.TaskCenterScreen

class TaskCenterRoute(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val bootstrapState: MutableState<SiteBootstrap>,
    private val bootstrapOriginState: MutableState<String>,
    private val themeKeyState: MutableState<String>
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading through the delegate recomposes the screen whenever refreshBootstrap replaces
        // the bootstrap value, and the user passed on may be null.
        val bootstrap by bootstrapState
        TaskCenterScreen(
            repo = repo,
            user = bootstrap.user,
            onLogin = { navController.navigate("bind_email") },
            onBack = { navController.popBackStack() },
            onRefresh = { refreshBootstrap(scope, repo, bootstrapOriginState, bootstrapState, themeKeyState) }
        )
    }
}

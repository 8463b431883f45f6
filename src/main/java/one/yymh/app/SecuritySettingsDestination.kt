/*
 * Shows security settings and connects each action to navigation or shared bootstrap state. Back
 * pops the stack, and bind email navigates to the bind_email route. A refreshed session reloads
 * the bootstrap through refreshBootstrap, and logout clears the user before going to login. The
 * CoroutineScope, origin and theme key are held only for that refresh.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.SecuritySettingsScreen

class SecuritySettingsDestination(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val bootstrapOrigin: MutableState<String>,
    private val bootstrap: MutableState<SiteBootstrap>,
    private val themeKey: MutableState<String>,
) : SubRouteDestination {
    @Composable
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        SecuritySettingsScreen(
            repo = repo,
            onBack = { navController.popBackStack() },
            onBindEmail = { navController.navigate("bind_email") },
            onSessionRefreshed = { refreshBootstrap(this@SecuritySettingsDestination.scope, repo, bootstrapOrigin, bootstrap, themeKey) },
            onLoggedOut = { logoutAndLogin(navController, bootstrap) },
        )
    }

    /**
     * Clears the user in a bootstrap copy first, so the state has no user when login opens. It
     * then pops the settings entry before navigating, so pressing back from login does not return
     * to settings.
     */
    private fun logoutAndLogin(
        navController: NavHostController,
        state: MutableState<SiteBootstrap>,
    ) {
        updateBootstrap(state, currentBootstrap(state).copy(user = null))
        navController.popBackStack()
        navController.navigate("login")
    }
}

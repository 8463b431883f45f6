/*
 * Shows the email binding screen prefilled from the bootstrap's user. After a successful bind it
 * calls refreshBootstrap with the shared origin, bootstrap and theme key states. The
 * CoroutineScope is kept only for that refresh.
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
import one.yymh.app.ui.screens.BindEmailScreen

class BindEmailDestination(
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
        // user can be null when nobody is signed in. orEmpty turns a missing user, username or
        // email into an empty string instead of failing.
        val user = currentBootstrap(bootstrap).user
        BindEmailScreen(
            repo = repo,
            username = user?.username.orEmpty(),
            currentEmail = user?.email.orEmpty(),
            onBack = { navController.popBackStack() },
            onBound = { refreshBootstrap(this@BindEmailDestination.scope, repo, bootstrapOrigin, bootstrap, themeKey) },
        )
    }
}

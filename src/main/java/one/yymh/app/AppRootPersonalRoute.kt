/*
 * Builds the personal centre destination from the shared bootstrap state and maps each menu action
 * to a fixed route string. Logout runs in the supplied coroutine scope, not in composition. It
 * ends by writing a new bootstrap copy, which every screen reading that state observes.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.PersonalScreen

internal class AppRootPersonalRoute(
    private val repository: AppRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val bootstrap: MutableState<SiteBootstrap>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Null when signed out; the screen gets it as is, along with the full bootstrap value.
        val user = bootstrap.value.user
        PersonalScreen(
            repository = repository,
            user = user,
            bootstrap = bootstrap.value,
            onOpenLogin = { navController.navigate("login") },
            onLogoutComplete = {
                scope.launch {
                    // This call is awaited before the state change, so the user and shelf update count
                    // are cleared only after the repository returns. If it throws, the coroutine
                    // stops and the bootstrap keeps the old user.
                    repository.logout()
                    // Clear the signed-in user data after logging out
                    bootstrap.value = bootstrap.value.copy(user = null, shelfUpdateCnt = 0)
                }
            },
            onOpenTheme = { navController.navigate("theme") },
            onOpenFeedback = { navController.navigate("feedback") },
            onOpenPay = { navController.navigate("pay") },
            onOpenBindEmail = { navController.navigate("bind_email") },
            onOpenRecord = { navController.navigate("record") },
            onOpenTaskCenter = { navController.navigate("task") },
            onOpenFate = { navController.navigate("lucky") },
            onOpenSecurity = { navController.navigate("security") }  // 安全中心
        )
    }
}

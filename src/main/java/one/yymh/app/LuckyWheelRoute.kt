/*
 * Shows the lucky wheel screen, reducing the shared bootstrap to a logged-in flag and sending
 * login and payment requests to their destinations.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.LuckyWheelScreen

class LuckyWheelRoute(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val bootstrapState: MutableState<SiteBootstrap>
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val bootstrap by bootstrapState
        LuckyWheelScreen(
            repo = repo,
            loggedIn = bootstrap.user != null,
            onBack = { navController.popBackStack() },
            onLogin = { navController.navigate("login") },
            onPay = { navController.navigate("pay") }
        )
    }
}

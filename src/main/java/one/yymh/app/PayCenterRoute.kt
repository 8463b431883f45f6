/*
 * Shows the pay center for the bootstrap user and, on a recharge, publishes a RechargeRefresh into
 * shared state for whatever observes it.
 */
package one.yymh.app

import android.os.SystemClock
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.PayCenterScreen

class PayCenterRoute(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val bootstrapState: MutableState<SiteBootstrap>,
    private val rechargeRefreshState: MutableState<RechargeRefresh?>
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val bootstrap by bootstrapState
        PayCenterScreen(
            repo = repo,
            user = bootstrap.user,
            onBack = { navController.popBackStack() },
            onRecharge = {
                // Only a logged-in user triggers a recharge refresh
                val u = bootstrapState.value.user
                if (u != null) {
                    rechargeRefreshState.value = RechargeRefresh(
                        userId = u.id,
                        origin = repo.baseUrl(),
                        startedAt = SystemClock.elapsedRealtime()
                    )
                }
            }
        )
    }
}

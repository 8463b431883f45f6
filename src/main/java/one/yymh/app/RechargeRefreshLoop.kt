/*
 * Polls the balance after a recharge, up to 30 times and 3 seconds apart. It stops early once the
 * API origin changes or the recharge is over 15 minutes old, then clears the shared recharge
 * state.
 */
package one.yymh.app

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap

private const val RechargeRefreshMaxAgeMs = 15L * 60L * 1000L

suspend fun rechargeRefreshLoop(
    pendingRecharge: RechargeRefresh,
    repo: AppRepository,
    rechargeRefresh: MutableState<RechargeRefresh?>,
    prefs: AppPreferences,
    bootstrap: MutableState<SiteBootstrap>
) {
    // The first pass has no delay, so the 30th refresh starts about 87 seconds (29 × 3 s) after
    // the first.
    repeat(30) { index ->
        val shouldStop = repo.baseUrl() != pendingRecharge.origin ||
            SystemClock.elapsedRealtime() - pendingRecharge.startedAt > RechargeRefreshMaxAgeMs
        if (shouldStop) {
            // Clearing only on equality keeps a newer recharge, started meanwhile, from being
            // wiped.
            if (rechargeRefresh.value == pendingRecharge) {
                rechargeRefresh.value = null
            }
            return
        }
        if (index != 0) delay(3_000L)
        refreshBalance(repo, prefs, bootstrap, pendingRecharge.userId)
    }
    if (rechargeRefresh.value == pendingRecharge) {
        rechargeRefresh.value = null
    }
}

/*
 * Lists notices, tells the screen whether a user is logged in, and turns notice and feedback
 * clicks into navigation.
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
import one.yymh.app.ui.screens.NoticeListScreen

class NoticeListRoute(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val bootstrapState: MutableState<SiteBootstrap>
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val bootstrap by bootstrapState
        NoticeListScreen(
            repo = repo,
            loggedIn = bootstrap.user != null,
            onBack = { navController.popBackStack() },
            onNoticeClick = { noticeId -> navController.navigate("notice/$noticeId") },
            onFeedback = { navController.navigate("feedback") }
        )
    }
}

/*
 * Builds the home tab's screen from shared app state and turns each home action into a navigation
 * call on the shared controller. The site name, the unread-notice flag and the logged-in flag are
 * read from the bootstrap state on every recomposition. The remembered click handlers read
 * bootstrap and the read-notice counter only when clicked. Opening notices is the one action that
 * also writes state before navigating.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.HomeScreen

internal class HomeRoute(
    private val repository: AppRepository,
    private val preferences: AppPreferences,
    private val navController: NavHostController,
    private val bootstrap: MutableState<SiteBootstrap>,
    private val readNoticeId: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val siteName = bootstrap.value.siteName
        // Unread means the latest notice id is above the last one read. For example, latest 5 and
        // read 3 gives true, and after opening notices both are 5, so the flag clears on the next
        // recomposition.
        val hasNotice = bootstrap.value.noticeLatestId > readNoticeId.intValue
        val onNotices = remember(preferences, navController) {
            {
                // Opening the notices marks the latest one as read
                if (bootstrap.value.noticeLatestId > 0) {
                    // The in-memory counter is set first so the flag updates at once, and the same
                    // value is then handed to the preferences. A latest id of 0 or less leaves
                    // both untouched.
                    readNoticeId.intValue = bootstrap.value.noticeLatestId
                    preferences.readNoticeId = readNoticeId.intValue
                }
                navController.navigate("notices")
            }
        }
        val onSearch = remember(navController) { { navController.navigate("search") } }
        val onPageClick = remember(navController) { { slug: String -> navController.navigate("page/$slug") } }
        val onToplist = remember(navController) { { navController.navigate("toplist") } }
        val onAccount = remember(navController) {
            {
                // This check reads the current bootstrap value at click time rather than the
                // loggedIn value captured at composition.
                if (bootstrap.value.user != null) {
                    // Logged-in users go to the pay page, others to the login page.
                    navController.navigate("pay")
                } else {
                    navController.navigate("login")
                }
            }
        }
        val onLucky = remember(navController) { { navController.navigate("lucky") } }
        val loggedIn = bootstrap.value.user != null
        val onDrama = remember(navController) { { navController.navigate("drama") } }
        val onTabCategory = remember(navController) { { navController.navigate("tab_category") } }
        val onBookClick = remember(navController) { { id: Int -> navController.navigate("book/$id") } }
        HomeScreen(
            repo = repository,
            siteName = siteName,
            hasUnreadNotice = hasNotice,
            onOpenNotice = onNotices,
            onOpenSearch = onSearch,
            onOpenPage = onPageClick,
            onOpenToplist = onToplist,
            onOpenPay = onAccount,
            onOpenLucky = onLucky,
            showDrama = loggedIn,
            onOpenDrama = onDrama,
            onOpenCategory = onTabCategory,
            onOpenBook = onBookClick,
        )
    }
}

/*
 * Draws the bottom tab bar only when asked. The shelf dot shows only for a logged-in user whose
 * bootstrap reports shelf updates, and tapping a tab navigates to that tab's route.
 */
package one.yymh.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.components.YymhBottomBar

@Composable
fun BottomBarContent(
    showBottomBar: Boolean,
    currentTabIdx: Int,
    userId: Int?,
    navController: NavHostController,
    bootstrap: MutableState<SiteBootstrap>,
    tabRoutes: List<String>
) {
    if (!showBottomBar) return

    val loggedIn = userId != null
    val shelfDot = loggedIn && bootstrap.value.shelfUpdateCnt > 0
    YymhBottomBar(
        currentTabIdx,
        shelfDot,
        { index ->
            navController.navigate(tabRoutes[index]) {
                popUpTo("tab_home") { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    )
}

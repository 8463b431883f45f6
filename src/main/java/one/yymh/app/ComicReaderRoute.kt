/*
 * Shows the comic reader for the chapter id held in the back stack entry and routes its actions to
 * navigation. The current user is read from the shared bootstrap on each recomposition and passed
 * to the screen along with the repository and preferences. Most handlers are remembered per
 * controller only. The next-chapter handler is also keyed on the chapter id, so it always pops the
 * chapter this route was opened with.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.ui.screens.ComicReaderScreen

internal class ComicReaderRoute(
    private val repository: AppRepository,
    private val preferences: AppPreferences,
    private val navController: NavHostController,
    private val bootstrap: MutableState<SiteBootstrap>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val chapterId = entry.arguments?.getInt("cid") ?: 0
        val user = bootstrap.value.user
        val onHome = remember(navController) {
            {
                // Without inclusive, popUpTo keeps tab_home and drops everything above it.
                // launchSingleTop stops a second copy of home being pushed on top of it.
                navController.navigate("tab_home") {
                    popUpTo("tab_home")
                    launchSingleTop = true
                }
            }
        }
        val onLoginClick = remember(navController) { { navController.navigate("login") } }
        val onBindEmail = remember(navController) { { navController.navigate("bind_email") } }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Replaces the current chapter on the back stack with the next one
        val onNextChapter = remember(navController, chapterId) {
            { nextChapterId: Int ->
                navController.navigate("comic_reader/$nextChapterId") {
                    // For example, moving from chapter 12 to 13 removes comic_reader/12 and pushes
                    // comic_reader/13, so back returns to whatever was below chapter 12.
                    popUpTo("comic_reader/$chapterId") { inclusive = true }
                }
            }
        }
        val onPayClick = remember(navController) {
            { navController.navigate("pay") }
        }
        ComicReaderScreen(
            repository = repository,
            preferences = preferences,
            chapterId = chapterId,
            user = user,
            onHome = onHome,
            onLoginClick = onLoginClick,
            onBindEmail = onBindEmail,
            onBack = onBack,
            onNextChapter = onNextChapter,
            onPayClick = onPayClick,
        )
    }
}

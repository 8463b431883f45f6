/*
 * Builds the novel reader destination. It reads the chapter id from the back stack entry, wraps
 * navigation in remembered callbacks, and passes them with the repository and preferences to
 * NovelReaderScreen.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.ui.screens.NovelReaderScreen

internal class NovelReaderEntry(
    private val repository: AppRepository,
    private val preferences: AppPreferences,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // When the entry has no arguments bundle, cid falls back to 0 and the screen receives 0.
        val cid = entry.arguments?.getInt("cid") ?: 0
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Opens another chapter and drops the current one from the back stack
        val onNavigateNovelReader: (Int) -> Unit = remember(navController, cid) {
            { id -> navController.navigate("novel_reader/$id") { popUpTo("novel_reader/$cid") { inclusive = true } } }
        }
        val onNavigatePay: () -> Unit = remember(navController) { { navController.navigate("pay") } }
        NovelReaderScreen(
            repository = repository,
            preferences = preferences,
            cid = cid,
            onBack = onBack,
            onNavigateNovelReader = onNavigateNovelReader,
            onNavigatePay = onNavigatePay,
        )
    }
}

/*
 * Wraps the theme picker as a navigation destination. It reads the current theme key from shared
 * Compose state and writes each choice back to that state and to stored preferences. Because the
 * state holder is shared, a pick here updates every composable that reads it.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.ui.screens.ThemePickerScreen

class ThemePickerRoute(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val prefs: AppPreferences,
    private val themeKeyState: MutableState<String>
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The delegated read subscribes this composable to themeKeyState, so the screen recomposes
        // with the new key right after a selection.
        val themeKey by themeKeyState
        ThemePickerScreen(
            repo = repo,
            currentTheme = themeKey,
            onBack = { navController.popBackStack() },
            onThemeSelected = { newTheme ->
                // Apply the theme immediately, then persist it
                themeKeyState.value = newTheme
                prefs.themeKey = newTheme
            }
        )
    }
}

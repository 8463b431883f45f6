/*
 * Hosts the drama destination. DramaScreen receives only a back callback, remembered per
 * navController so it stays the same instance across recompositions.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.ui.screens.DramaScreen

internal class DramaEntry(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        DramaScreen(onBack = onBack)
    }
}

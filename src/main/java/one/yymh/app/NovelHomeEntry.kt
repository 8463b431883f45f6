/*
 * Hosts the novel home destination. NovelHomeScreen gets the repository and three remembered
 * callbacks: back, the novel category route, and a novel detail route.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import one.yymh.app.data.AppRepository
import one.yymh.app.ui.screens.NovelHomeScreen

internal class NovelHomeEntry(
    private val repository: AppRepository,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Takes no argument, so it always pushes the fixed category_novel route.
        val onNavigateCategory: () -> Unit = remember(navController) { { navController.navigate("category_novel") } }
        // A nid of 12 navigates to novel/12, and the home screen stays beneath it on the stack.
        val onNavigateNovelDetail: (Int) -> Unit = remember(navController) {
            { nid -> navController.navigate("novel/$nid") }
        }
        NovelHomeScreen(
            repo = repository,
            onBack = onBack,
            onOpenCategoryNovel = onNavigateCategory,
            onOpenNovel = onNavigateNovelDetail,
        )
    }
}

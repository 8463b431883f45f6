/*
 * Wires the password-reset screen into navigation. It needs no shared session state, only the
 * repository passed through to the screen. When the screen reports completion, it pops itself and
 * shows a snackbar asking the user to log in with the new password.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository

internal class ForgotRouteContent(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val accountFeedback: SnackbarHostState,
) {

    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        one.yymh.app.ui.screens.ForgotPasswordScreen(
                            repo = repo,
                            onBack = { navController.popBackStack() },
                            onDone = {
                                navController.popBackStack()
                                scope.launch {
                                    // The snackbar is launched after the pop, so it appears on the
                                    // shared host over the returning screen; showSnackbar
                                    // suspends, hence the coroutine.
                                    accountFeedback.showSnackbar("密码已重置，请用新密码登录")
                                }
                            },
                        )
    }
}

/*
 * Wires the registration screen into navigation with the same success handling as login: the new
 * user updates the shared bootstrap and theme-key states, and refreshBootstrap is called. It then
 * pops back through the login destination, so neither registration nor login stays on the back
 * stack. The result is reported in a plain snackbar.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap

internal class RegisterRouteContent(
    private val repo: AppRepository,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val bootstrapState: MutableState<SiteBootstrap>,
    private val themeKeyState: MutableState<String>,
    private val bootstrapOriginState: MutableState<String>,
    private val accountFeedback: SnackbarHostState,
) {

    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // popBackStack("login", inclusive = true) removes login and everything above it, so a
        // registration reached from login returns to the screen before login; if no login entry is
        // on the stack, nothing is popped.
        one.yymh.app.ui.screens.RegisterScreen(
                            repo = repo,
                            onBack = { navController.popBackStack() },
                            onSuccess = { user ->
                                bootstrapState.value = bootstrapState.value.copy(user = user)
                                themeKeyState.value = user.myui
                                refreshBootstrap(
                                    scope,
                                    repo,
                                    bootstrapOriginState,
                                    bootstrapState,
                                    themeKeyState,
                                )
                                navController.popBackStack("login", inclusive = true)
                                scope.launch {
                                    // This message has no action, so the result of showSnackbar is
                                    // ignored; launching it in scope keeps the suspending call out
                                    // of the callback.
                                    accountFeedback.showSnackbar("注册成功，已登录")
                                }
                            },
                        )
    }
}

/*
 * Wires the login screen into navigation. On a successful login it writes the returned user into
 * the shared bootstrap and theme-key states, then calls refreshBootstrap with the scope, the
 * repository and the three states. It then leaves the login destination and shows a snackbar whose
 * action can jump to the personal tab. The states and snackbar host are shared with the other
 * account routes, so updates made here appear wherever those states are read.
 */
package one.yymh.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap

/**
 * Holds the collaborators the route needs, so invoke takes only the navigation arguments; each
 * MutableState is owned outside this class and mutated through its reference.
 */
internal class LoginRouteContent(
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
        // The user is merged into the current bootstrap with copy before refreshBootstrap runs, so
        // the new user and theme key are visible at once instead of after the refresh;
        // popBackStack then returns to the entry below login.
        one.yymh.app.ui.screens.LoginScreen(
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
                                navController.popBackStack()
                                scope.launch {
                                    // showSnackbar suspends until the snackbar is dismissed or its
                                    // action is tapped, so it runs in a coroutine launched after
                                    // the pop and does not hold up navigation.
                                    val action = accountFeedback.showSnackbar(
                                        message = "登录成功",
                                        actionLabel = "查看账号",
                                        duration = SnackbarDuration.Short,
                                    )
                                    if (action == SnackbarResult.ActionPerformed) {
                                        // launchSingleTop keeps a second tab_personal entry from
                                        // being pushed when that destination is already on top.
                                        navController.navigate("tab_personal") { launchSingleTop = true }
                                    }
                                }
                            },
                            onGoRegister = { navController.navigate("register") },
                            onGoForgot = { navController.navigate("forgot") },
                        )
    }
}

/*
 * Shows the snackbars queued on the given host state.
 */
package one.yymh.app

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun SnackbarContent(accountFeedback: SnackbarHostState) {
    SnackbarHost(hostState = accountFeedback)
}

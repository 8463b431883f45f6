/*
 * Shows the current invite error followed by a retry suffix, and a null error leaves only the
 * suffix.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TaskCenterInviteRetryText(
    inviteError: MutableState<String?>
) {
    Text((inviteError.value ?: "") + " · 重试")
}

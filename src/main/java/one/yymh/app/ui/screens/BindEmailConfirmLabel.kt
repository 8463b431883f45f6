/*
 * Button text is the bind label when no email is set, otherwise the change label.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.BindEmailConfirmLabel(currentEmail: String) {
    Text(if (currentEmail.isBlank()) "确认绑定" else "确认更换")
}

/*
 * Button text that changes to an in-progress label while busy is true.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SecuritySubmitLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "提交中…" else "确认修改")
}

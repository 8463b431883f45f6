/*
 * Picks the send-code label from secondsState. Reading intValue in composition makes the label
 * recompose as the count changes.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.sp

// 发送验证码按钮的文字：冷却中显示剩余秒数
@Composable
internal fun RowScope.BindEmailScreenCooldownText(
    secondsState: MutableIntState,
) {
    // For example, 42 shows "42 秒后重发", while 0 or below shows "发送验证码".
    Text(
        text = if (secondsState.intValue > 0) "${secondsState.intValue} 秒后重发" else "发送验证码",
        fontSize = 12.sp,
    )
}

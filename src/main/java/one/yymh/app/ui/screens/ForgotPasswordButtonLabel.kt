/*
 * Picks the submit button text from the same flags the submit logic reads, so the label always
 * names the step that a press will run.
 */
package one.yymh.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.layout.RowScope.ForgotPasswordButtonLabel(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    codeSent: androidx.compose.runtime.MutableState<Boolean>,
    findPassword: androidx.compose.runtime.MutableState<Boolean>,
) {
    Text(
        when {
            // busy is checked first, so the processing text wins over every step label.
            busy.value -> "处理中…"
            codeSent.value -> "重置密码"
            findPassword.value -> "发送验证码"
            else -> "发送到邮箱"
        },
    )
}

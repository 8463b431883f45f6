/*
 * Sends the trimmed email, turns the ApiResult into message, error flag and cooldown state, and
 * then clears the busy flag. Because it suspends, it must run inside a coroutine.
 */
package one.yymh.app.ui.screens

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository

// 发送绑定邮箱验证码；成功后开始 60 秒的重发冷却
internal suspend fun BindEmailScreenSendCode(
    repository: AppRepository,
    emailState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    messageState: MutableState<String>,
    secondsState: MutableIntState,
    cooldownUntilState: MutableLongState,
    busyState: MutableState<Boolean>,
) {
    val email = emailState.value.trim()
    when (val result = repository.sendBindEmailCode(email)) {
        is ApiResult.Ok -> {
            messageIsErrorState.value = false
            messageState.value = "验证码已发送，请查收邮件"
            secondsState.intValue = 60
            // elapsedRealtime ignores wall-clock changes. For example, at 5,000,000 ms the
            // deadline becomes 5,060,000 ms, matching the 60 in secondsState.
            cooldownUntilState.longValue = SystemClock.elapsedRealtime() + 60_000L
        }
        is ApiResult.Err -> {
            messageIsErrorState.value = true
            // A blank message falls back to generic text. No cooldown starts, so the user can
            // retry at once.
            messageState.value = result.message.ifBlank { "发送失败，请稍后重试" }
        }
    }
    // This runs after either branch, so the busy flag stays set for the whole request.
    busyState.value = false
}

/*
 * Sends the trimmed email and the code to the repository, then writes the result into shared
 * Compose state: a message and its error flag, plus a cleared code and onBound on success.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository

suspend fun bindEmailSubmit(
    repository: AppRepository,
    onBound: () -> Unit,
    email: MutableState<String>,
    code: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    when (val r = repository.bindEmailSubmit(email.value.trim(), code.value)) {
        is ApiResult.Ok -> {
            messageIsError.value = false
            msg.value = r.data.ifBlank { "邮箱绑定成功" }
            code.value = ""
            onBound()
        }
        is ApiResult.Err -> {
            messageIsError.value = true
            msg.value = r.message.ifBlank { "绑定失败，请重试" }
        }
    }
    // Runs after either branch, so busy is reset whenever the repository returns a result.
    busy.value = false
}

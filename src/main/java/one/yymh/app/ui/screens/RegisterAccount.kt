/*
 * Registers a new account through the repository using the form's state holders. On success it
 * passes the new profile to onSuccess; on failure it shows the error and asks for a new captcha.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.UserProfile

internal suspend fun registerAccount(
    repo: AppRepository,
    name: String,
    captchaKey: String,
    onSuccess: (UserProfile) -> Unit,
    loading: MutableState<Boolean>,
    msg: MutableState<String?>,
    password: MutableState<String>,
    password2: MutableState<String>,
    captchaInput: MutableState<String>,
    captchaRequest: MutableIntState,
) {
    loading.value = true
    // Clearing the message first keeps an old error off screen while the request runs.
    msg.value = null
    val captcha = captchaInput.value.trim()
    when (val r = repo.register(name, password.value, password2.value, captchaKey, captcha)) {
        is ApiResult.Ok -> onSuccess(r.data)
        is ApiResult.Err -> {
            msg.value = r.message
            // Bumping this counter asks for a fresh captcha after a failed attempt.
            captchaRequest.intValue++
        }
    }
    loading.value = false
}

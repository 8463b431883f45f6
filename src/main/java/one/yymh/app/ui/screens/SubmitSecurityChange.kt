/*
 * Submits either a password change or an account change through the repository, depending on
 * passwordForm, and writes the result back into the form's state. Success and failure both bump
 * the captcha counter and clear busy.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository

internal suspend fun submitSecurityChange(
    passwordForm: Boolean,
    repo: AppRepository,
    captchaKey: String,
    onLogoutNeeded: () -> Unit,
    onAccountChanged: () -> Unit,
    current: MutableState<String>,
    newValue: MutableState<String>,
    confirm: MutableState<String>,
    answer: MutableState<String>,
    message: MutableState<String>,
    request: MutableIntState,
    busy: MutableState<Boolean>,
) {
    val result =
        if (passwordForm) {
            repo.changePassword(current.value, newValue.value, confirm.value, captchaKey, answer.value)
        } else {
            // Only the new account value is trimmed. Passwords and the captcha answer are sent as
            // typed.
            repo.changeAccount(newValue.value.trim(), current.value, captchaKey, answer.value)
        }
    when (result) {
        is ApiResult.Ok -> {
            if (passwordForm) {
                // A successful password change leaves the fields unchanged and hands control to
                // the logout callback.
                onLogoutNeeded()
            } else {
                message.value = result.data
                current.value = ""
                newValue.value = ""
                onAccountChanged()
            }
        }
        is ApiResult.Err -> message.value = result.message
    }
    request.intValue++
    busy.value = false
}

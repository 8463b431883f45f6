/*
 * Reloads the forgot-password captcha by passing the repository and every UI state holder
 * unchanged to loadCaptcha, with no logic of its own.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import one.yymh.app.data.AppRepository
import one.yymh.app.data.CaptchaData

internal suspend fun reloadForgotPasswordCaptcha(
    repository: AppRepository,
    captchaInput: MutableState<String>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    captcha: MutableState<CaptchaData?>
) {
    loadCaptcha(repository, captchaInput, message, messageIsError, captcha)
}

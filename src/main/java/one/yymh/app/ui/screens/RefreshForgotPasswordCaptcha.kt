/*
 * Refreshes the forgot-password captcha by delegating to loadCaptcha with the same arguments, so
 * it behaves exactly like reloadForgotPasswordCaptcha.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import one.yymh.app.data.AppRepository
import one.yymh.app.data.CaptchaData

internal suspend fun refreshForgotPasswordCaptcha(
    repository: AppRepository,
    captchaInput: MutableState<String>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    captcha: MutableState<CaptchaData?>
) {
    loadCaptcha(repository, captchaInput, message, messageIsError, captcha)
}

/*
 * Reloads the captcha on request through the same loadCaptcha call the submit path uses.
 */
package one.yymh.app.ui.screens

internal suspend fun forgotPasswordCaptchaReload(
    repo: one.yymh.app.data.AppRepository,
    captchaInput: androidx.compose.runtime.MutableState<String>,
    message: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<Boolean>,
    captcha: androidx.compose.runtime.MutableState<one.yymh.app.data.CaptchaData?>,
) {
    loadCaptcha(repo, captchaInput, message, error, captcha)
}

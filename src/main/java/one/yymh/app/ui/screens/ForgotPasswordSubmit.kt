/*
 * Runs one submit of the forgot-password form as a three-step flow picked by two flags: with
 * codeSent it resets the password, with findPassword it mails a verification code, and otherwise
 * it requests an account-recovery mail. The outcome is written into shared Compose state (busy,
 * message, error). A successful code send moves the form to the reset step. Any result that leaves
 * the form before that step loads a fresh captcha.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ApiResult

internal suspend fun forgotPasswordSubmit(
    repo: one.yymh.app.data.AppRepository,
    onResetSuccess: () -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    codeSent: androidx.compose.runtime.MutableState<Boolean>,
    email: androidx.compose.runtime.MutableState<String>,
    username: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    pwd1: androidx.compose.runtime.MutableState<String>,
    pwd2: androidx.compose.runtime.MutableState<String>,
    findPassword: androidx.compose.runtime.MutableState<Boolean>,
    captcha: androidx.compose.runtime.MutableState<one.yymh.app.data.CaptchaData?>,
    captchaInput: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<Boolean>,
) {
    // busy stays true for the whole call and is cleared only at the end, so the button label shows
    // the processing text throughout, and the old message is hidden meanwhile.
    busy.value = true
    message.value = null
    // Reset the password once a code was sent, otherwise request a code or an account-recovery mail
    val r = if (codeSent.value) {
        repo.forgotPasswordReset(
            email.value.trim(),
            username.value.trim(),
            code.value.trim(),
            pwd1.value,
            pwd2.value,
        )
    } else if (findPassword.value) {
        // With no captcha loaded the request still goes out, carrying an empty key.
        val c = captcha.value
        repo.forgotPasswordSend(
            email.value.trim(),
            username.value.trim(),
            c?.key ?: "",
            captchaInput.value,
        )
    } else {
        val c = captcha.value
        repo.forgotAccount(
            email.value.trim(),
            c?.key ?: "",
            captchaInput.value,
        )
    }
    error.value = r is ApiResult.Err
    val success = r is ApiResult.Ok
    // The text is chosen before the block below changes codeSent, so a successful code send
    // reports the send, not a reset; an Err with a blank message gets a generic fallback.
    message.value = when (r) {
        is ApiResult.Ok -> if (codeSent.value) {
            "密码已重置"
        } else if (findPassword.value) {
            "验证码已发送，请查收邮件"
        } else {
            "账号找回邮件已发送，请查收"
        }
        is ApiResult.Err -> r.message.ifBlank { "发送失败，请稍后重试" }
    }
    when {
        // The reset branch is tested first. A failed reset matches no branch and leaves the state
        // as it is. For example, codeSent=false, findPassword=true with an Err falls through to
        // the last branch and reloads the captcha.
        codeSent.value && success ->
            onResetSuccess()
        findPassword.value && success -> {
            // Moving to the reset step drops the captcha, since the reset request sends none.
            codeSent.value = true
            captcha.value = null
        }
        !codeSent.value ->
            loadCaptcha(repo, captchaInput, message, error, captcha)
    }
    busy.value = false
}

/*
 * Account recovery in three steps: mail the account name to an e-mail address, or mail a reset
 * code for a user name, then reset the password with that code.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.CaptchaData
import one.yymh.app.theme.LocalYymhPalette

/** Loads a new captcha and empties the answer; a failure is shown as an error message. */
internal suspend fun loadCaptcha(
    repo: AppRepository,
    captchaInput: MutableState<String>,
    message: MutableState<String?>,
    isError: MutableState<Boolean>,
    captcha: MutableState<CaptchaData?>,
) {
    // The answer is cleared before the request, so an old answer is never left beside a new
    // picture.
    captchaInput.value = ""
    when (val r = repo.fetchCaptcha()) {
        is ApiResult.Ok -> captcha.value = r.data
        is ApiResult.Err -> {
            // With captcha null, CaptchaRow shows its text instead of a picture, and that box can
            // still be tapped to try again.
            captcha.value = null
            message.value = r.message
            // isError makes ForgotPasswordScreen draw the message in red instead of the primary
            // colour.
            isError.value = true
        }
    }
}

/**
 * findPassword picks the mode: reset the password with e-mail and user name, or recover the
 * account name with the e-mail only. codeSent switches the reset to its second step, where the
 * mailed code and the new password are entered.
 */
@Composable
fun ForgotPasswordScreen(repo: AppRepository, onBack: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf(false) }
    val codeSent = remember { mutableStateOf(false) }
    // true means reset the password and false means recover the account name; the screen starts in
    // reset mode.
    val findPassword = remember { mutableStateOf(true) }
    val email = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val pwd1 = remember { mutableStateOf("") }
    val pwd2 = remember { mutableStateOf("") }
    val captcha = remember { mutableStateOf<CaptchaData?>(null) }
    val captchaInput = remember { mutableStateOf("") }
    val palette = LocalYymhPalette.current
    // Keyed on Unit, so the first captcha loads once when the screen enters composition.
    LaunchedEffect(Unit) { forgotPasswordCaptchaReload(repo, captchaInput, message, error, captcha) }
    AccountForm("找回账号", onBack) {
        // The mode switch is hidden once a code is sent, so the mode cannot change during the code
        // step.
        if (!codeSent.value) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                listOf(true to "找回密码", false to "找回账号").forEach { (mode, label) ->
                    TextButton(onClick = { findPassword.value = mode; message.value = null }) {
                        Text(label, color = if (findPassword.value == mode) palette.primary else Color(0xFF77777F))
                    }
                }
            }
        }
        WebAuthField(email.value, { email.value = it }, "绑定的邮箱", Icons.Filled.Email)
        // The user name is asked for only in password mode.
        if (findPassword.value) WebAuthField(username.value, { username.value = it }, "用户名", Icons.Filled.Person)
        // In the code step the captcha row is replaced by the code field and the two new-password
        // fields, while the e-mail field stays visible.
        if (codeSent.value) {
            WebAuthField(code.value, { code.value = it }, "邮件验证码", Icons.Filled.Email)
            WebAuthField(pwd1.value, { pwd1.value = it }, "新密码", Icons.Filled.Lock, isPassword = true)
            WebAuthField(pwd2.value, { pwd2.value = it }, "再次输入新密码", Icons.Filled.Lock, isPassword = true)
        } else {
            CaptchaRow(captcha.value, captchaInput.value, { captchaInput.value = it }) {
                scope.launch { forgotPasswordCaptchaReload(repo, captchaInput, message, error, captcha) }
            }
        }
        message.value?.let { Text(it, color = if (error.value) Color(0xFFE53935) else palette.primary, fontSize = 13.sp) }
        Button(
            onClick = {
                scope.launch {
                    // One button drives both steps; forgotPasswordSubmit gets every state holder
                    // and decides what to send from findPassword and codeSent.
                    forgotPasswordSubmit(repo, onDone, busy, message, codeSent, email, username, code, pwd1, pwd2, findPassword, captcha, captchaInput, error)
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { ForgotPasswordButtonLabel(busy, codeSent, findPassword) }
    }
}

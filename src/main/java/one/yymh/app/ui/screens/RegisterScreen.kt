/*
 * The registration form: user name, password twice and a captcha. A failed attempt shows the
 * server's message and loads a new captcha.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.data.CaptchaData
import one.yymh.app.data.UserProfile

@Composable
fun RegisterScreen(repo: AppRepository, onBack: () -> Unit, onSuccess: (UserProfile) -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val password2 = remember { mutableStateOf("") }
    val captchaInput = remember { mutableStateOf("") }
    val captcha = remember { mutableStateOf<CaptchaData?>(null) }
    // A counter whose only job is to key the captcha effect. Each increment loads a fresh captcha,
    // and the initial 0 loads the first one.
    val captchaRequest = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val msgIsError = remember { mutableStateOf(false) }
    // The loader receives the answer and message holders along with the captcha, so it can reset
    // them when a new captcha arrives.
    LaunchedEffect(captchaRequest.intValue) { loadCaptcha(repo, captchaInput, msg, msgIsError, captcha) }
    AccountForm("注册", onBack) {
        WebAuthField(name.value, { name.value = it }, "输入用户名", Icons.Filled.Person)
        WebAuthField(password.value, { password.value = it }, "输入密码", Icons.Filled.Lock, isPassword = true)
        WebAuthField(password2.value, { password2.value = it }, "再次输入密码", Icons.Filled.Lock, isPassword = true)
        // The refresh action only bumps the counter; the effect above does the loading.
        CaptchaRow(captcha.value, captchaInput.value, { captchaInput.value = it }) { captchaRequest.intValue++ }
        // Every message is drawn in red, whatever msgIsError holds.
        msg.value?.let { Text(it, color = Color(0xFFE53935), fontSize = 13.sp) }
        Button(
            onClick = {
                scope.launch {
                    // Only the user name is trimmed; passwords go as typed. A missing captcha
                    // sends an empty key. The counter is passed so that a failed attempt can
                    // request a new captcha.
                    registerAccount(
                        repo, name.value.trim(), captcha.value?.key.orEmpty(), onSuccess,
                        loading, msg, password, password2, captchaInput, captchaRequest,
                    )
                }
            },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (loading.value) "注册中…" else "注册") }
    }
}

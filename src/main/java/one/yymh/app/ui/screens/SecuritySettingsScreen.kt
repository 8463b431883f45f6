/*
 * Security centre: change the password (which signs the user out) or the account name, each with
 * the current password and a captcha; a link leads to binding an e-mail.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import one.yymh.app.theme.LocalYymhPalette

/**
 * Holds one form that serves both changes, selected by passwordForm. A captcha is loaded whenever
 * the request counter changes. On submit, the current mode, the captcha key and every holder go to
 * submitSecurityChange. That call decides whether the session is refreshed or the user is logged
 * out.
 */
@Composable
fun SecuritySettingsScreen(
    repo: AppRepository,
    onBack: () -> Unit,
    onBindEmail: () -> Unit,
    onSessionRefreshed: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val palette = LocalYymhPalette.current
    // True shows the password form and false shows the account-name form.
    val passwordForm = remember { mutableStateOf(true) }
    val current = remember { mutableStateOf("") }
    // One holder serves as the new password or the new name, so text typed in one mode carries
    // over when switching.
    val newValue = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val captchaMessage = remember { mutableStateOf<String?>(null) }
    val captchaError = remember { mutableStateOf(false) }
    val captcha = remember { mutableStateOf<CaptchaData?>(null) }
    // Incrementing this counter reruns the captcha effect.
    val request = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(request.intValue) { loadCaptcha(repo, answer, captchaMessage, captchaError, captcha) }
    AccountForm("安全中心", onBack) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            listOf(true to "修改密码", false to "修改账号").forEach { (mode, label) ->
                TextButton(onClick = { passwordForm.value = mode; message.value = "" }) {
                    Text(label, color = if (passwordForm.value == mode) palette.primary else Color(0xFF77777F))
                }
            }
        }
        // The current password is asked for in both modes.
        WebAuthField(current.value, { current.value = it }, "当前密码", Icons.Filled.Lock, isPassword = true)
        if (passwordForm.value) {
            WebAuthField(newValue.value, { newValue.value = it }, "新密码", Icons.Filled.Lock, isPassword = true)
            WebAuthField(confirm.value, { confirm.value = it }, "再次输入新密码", Icons.Filled.Lock, isPassword = true)
        } else {
            WebAuthField(newValue.value, { newValue.value = it }, "新用户名", Icons.Filled.Person)
        }
        CaptchaRow(captcha.value, answer.value, { answer.value = it }) { request.intValue++ }
        (captchaMessage.value ?: message.value.ifBlank { null })?.let { Text(it, color = palette.primary, fontSize = 13.sp) }
        Button(
            onClick = {
                busy.value = true
                scope.launch {
                    // The mode is read at the moment of the tap. The confirm field is passed in
                    // both modes, along with the counter used to fetch a new captcha.
                    submitSecurityChange(
                        passwordForm.value, repo, captcha.value?.key.orEmpty(), onLoggedOut, onSessionRefreshed,
                        current, newValue, confirm, answer, message, request, busy,
                    )
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { SecuritySubmitLabel(busy) }
        // Binding an e-mail leaves this screen through the callback rather than opening another
        // form here.
        TextButton(onClick = onBindEmail) { Text("绑定 / 更换邮箱") }
    }
}

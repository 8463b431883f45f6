/*
 * Binds or changes the account's e-mail: send a code (then wait 60 s before sending again) and
 * confirm with it.
 */
package one.yymh.app.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.theme.LocalYymhPalette

@Composable
fun BindEmailScreen(repo: AppRepository, username: String, currentEmail: String, onBack: () -> Unit, onBound: () -> Unit) {
    val scope = rememberCoroutineScope()
    val palette = LocalYymhPalette.current
    val email = remember { mutableStateOf(currentEmail) }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val messageIsError = remember { mutableStateOf(false) }
    val seconds = remember { mutableIntStateOf(0) }
    val cooldownUntil = remember { mutableLongStateOf(0L) }
    val busy = remember { mutableStateOf(false) }
    // Counts the cooldown down once a second from the moment the code was sent.
    LaunchedEffect(cooldownUntil.longValue) {
        while (cooldownUntil.longValue > SystemClock.elapsedRealtime()) {
            seconds.intValue = ((cooldownUntil.longValue - SystemClock.elapsedRealtime() + 999) / 1000).toInt()
            delay(1000)
        }
        seconds.intValue = 0
    }
    AccountForm(if (currentEmail.isBlank()) "绑定邮箱" else "更换邮箱", onBack) {
        Text("账号：$username", fontSize = 14.sp)
        if (currentEmail.isNotBlank()) Text("当前邮箱：$currentEmail", fontSize = 13.sp, color = Color(0xFF62616A))
        OutlinedTextField(
            email.value, { email.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("输入邮箱") },
            leadingIcon = { BindEmailScreenEmailIcon(palette) }, singleLine = true, colors = accountFormFieldColors(),
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { WebAuthField(code.value, { code.value = it }, "邮件验证码", Icons.Filled.Email) }
            OutlinedButton(
                onClick = { busy.value = true; scope.launch { BindEmailScreenSendCode(repo, email, messageIsError, message, seconds, cooldownUntil, busy) } },
                enabled = !busy.value && seconds.intValue == 0,
            ) { BindEmailScreenCooldownText(seconds) }
        }
        if (message.value.isNotBlank()) Text(message.value, color = if (messageIsError.value) Color(0xFFE53935) else palette.primary, fontSize = 13.sp)
        Button(
            onClick = { busy.value = true; scope.launch { bindEmailSubmit(repo, onBound, email, code, messageIsError, message, busy) } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { BindEmailConfirmLabel(currentEmail) }
    }
}

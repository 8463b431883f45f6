/*
 * The sign-in screen and the form parts the account screens share: the rounded input field, its
 * colours and the captcha image (a base64 picture from the server; tapping it asks for a new one).
 */
package one.yymh.app.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.data.CaptchaData
import one.yymh.app.data.UserProfile
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.WebNavbar

/**
 * All login state is local to this screen; loginSubmit does the request and reports through
 * loading, msg and onSuccess.
 */
@Composable
fun LoginScreen(
    repo: AppRepository,
    onBack: () -> Unit,
    onSuccess: (UserProfile) -> Unit,
    onGoRegister: () -> Unit,
    onGoForgot: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // Any message here is drawn in red, so it is only used for errors.
    val msg = remember { mutableStateOf<String?>(null) }
    AccountForm("登录", onBack) {
        LoginFieldsContent(username, password)
        msg.value?.let { Text(it, color = Color(0xFFE53935), fontSize = 13.sp) }
        // Disabled while loading is true, which stops a second request until loginSubmit finishes,
        // and the label changes to match.
        Button(
            onClick = { scope.launch { loginSubmit(repo, onSuccess, loading, msg, username, password) } },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (loading.value) "登录中…" else "登录") }
        // Both links only call their callbacks and carry none of the typed input.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onGoRegister) { Text("注册账号") }
            TextButton(onClick = onGoForgot) { Text("忘记密码") }
        }
    }
}

/** The frame of every account form: navbar, then a white card holding the fields. */
@Composable
internal fun AccountForm(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        WebNavbar(title, onBack = onBack)
        // The card pads 16dp outside and inside the white background and spaces each field 12dp
        // apart; content runs in its ColumnScope, so callers can use modifiers such as weight.
        Column(
            Modifier.fillMaxWidth().padding(16.dp).background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

/**
 * A single-line rounded field with a tinted leading icon; isPassword masks the text with bullets
 * and leaves the value itself unchanged.
 */
@Composable
internal fun WebAuthField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadingIcon: ImageVector,
    isPassword: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(leadingIcon, null, tint = LocalYymhPalette.current.tagText) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = accountFormFieldColors(),
    )
}

/**
 * The focused border and the cursor follow the palette's primary colour, the unfocused border is a
 * fixed light grey, and every other colour keeps the Material default.
 */
@Composable
internal fun accountFormFieldColors(): TextFieldColors {
    val palette = LocalYymhPalette.current
    return OutlinedTextFieldDefaults.colors(
        focusedBorderColor = palette.primary,
        unfocusedBorderColor = Color(0xFFE8EAEE),
        cursorColor = palette.primary,
    )
}

/** A captcha answer field beside the captcha picture; a tap on the picture loads another. */
@Composable
internal fun CaptchaRow(captcha: CaptchaData?, answer: String, onAnswerChange: (String) -> Unit, onReload: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The answer field takes all the width left after the fixed 100dp picture box.
        Box(Modifier.weight(1f)) { WebAuthField(answer, onAnswerChange, "输入验证码", Icons.Filled.Lock) }
        // Keyed on captcha, so decoding runs only when a new CaptchaData arrives, not on each
        // keystroke in the answer. substringAfter(",") drops everything up to the first comma,
        // such as a data URI header, and keeps the whole string when there is no comma.
        // runCatching turns invalid base64 into null, and decodeByteArray returns null for bytes
        // that are not an image.
        val bitmap = remember(captcha) {
            captcha?.let { c -> runCatching { Base64.decode(c.image.substringAfter(","), Base64.DEFAULT) }.getOrNull() }
                ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        }
        // The whole box is clickable, so a reload works whether a picture or the fallback text is
        // showing.
        Box(
            Modifier.width(100.dp).height(44.dp).background(Color(0xFFF1F2F6), RoundedCornerShape(8.dp)).clickable(onClick = onReload),
            contentAlignment = Alignment.Center,
        ) {
            // The fallback text shows when there is no captcha or its picture could not be
            // decoded.
            if (bitmap != null) Image(bitmap, "验证码", Modifier.fillMaxSize()) else Text("换一张", fontSize = 12.sp)
        }
    }
}

/*
 * Shows the login username and password inputs, each bound both ways to the caller's MutableState,
 * so every edit is written straight back to that state.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.LoginFieldsContent(
    username: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
) {
    WebAuthField(
        value = username.value,
        onValueChange = { username.value = it },
        placeholder = "输入用户名",
        leadingIcon = Icons.Filled.Person,
    )
    // Same binding as the username field; isPassword is the only extra setting here.
    WebAuthField(
        value = password.value,
        onValueChange = { password.value = it },
        placeholder = "输入密码",
        leadingIcon = Icons.Filled.Lock,
        isPassword = true,
    )
}

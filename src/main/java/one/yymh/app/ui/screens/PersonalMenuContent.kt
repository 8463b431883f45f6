/*
 * Renders the customer-service menu inside a column: a working-hours note, then a chat item and an
 * email item separated by a divider. Each item first clears showCsSheet to close the sheet, then
 * sets the state for its target: the in-app chat flag, or an email dialog state. The caller owns
 * all three states and must observe them to show the chat or the dialog.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import one.yymh.app.data.SiteBootstrap

@Composable
internal fun ColumnScope.PersonalMenuContent(
    bootstrap: SiteBootstrap,
    showCsSheet: MutableState<Boolean>,
    showChat: MutableState<Boolean>,
    emailDialog: MutableState<Triple<String, String, String>?>,
) {
    Text(
        "客服工作时间 8:00–24:00",
        fontSize = 13.sp,
        color = Color(0xFF62616A),
    )
    PcMenuItem(
        icon = Icons.Filled.Chat,
        label = "在线客服",
        "在 App 内开启对话",
        onClick = {
            showCsSheet.value = false
            showChat.value = true
        },
    )
    HorizontalDivider(color = Color(0xFFF0EFF3))
    // The dialog triple holds a title, a body text and the address taken from
    // bootstrap.serviceEmail.
    PcMenuItem(
        Icons.Filled.Email,
        "邮箱联系",
        onClick = {
            showCsSheet.value = false
            emailDialog.value =
                Triple("客服邮箱", "遇到账号、充值或阅读问题，可复制邮箱地址后联系站点客服。", bootstrap.serviceEmail)
        },
    )
}

/*
 * The account tab: the user card with balance and VIP state (or a sign-in prompt), the menu of
 * account pages, customer service (in-app chat or e-mail) and signing out.
 */
package one.yymh.app.ui.screens

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap
import one.yymh.app.data.UserProfile
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.WebNavbar

/** Fits the chat page to the phone's width. */
internal const val ChatwayViewportScript =
    "(function(){var m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');" +
        "m.name='viewport';document.head.appendChild(m);}m.content='width=device-width,initial-scale=1';})();"

/**
 * Builds the account tab from the user passed in. A null user shows the sign-in prompt, and most
 * menu entries are routed to the sign-in page. Customer service opens a choice dialog. From there,
 * the chat dialog or an e-mail dialog is opened through the shared holders.
 */
@Composable
fun PersonalScreen(
    repository: AppRepository,
    user: UserProfile?,
    bootstrap: SiteBootstrap,
    onOpenLogin: () -> Unit,
    onLogoutComplete: () -> Unit,
    onOpenTheme: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenPay: () -> Unit,
    onOpenBindEmail: () -> Unit,
    onOpenRecord: () -> Unit,
    onOpenTaskCenter: () -> Unit,
    onOpenFate: () -> Unit,
    onOpenSecurity: () -> Unit,
) {
    val palette = LocalYymhPalette.current
    // Three holders drive the overlays: the service choice, the chat page and the e-mail dialog.
    // The choice dialog sets the other two.
    val showCsSheet = remember { mutableStateOf(false) }
    val showChat = remember { mutableStateOf(false) }
    // The triple holds title, text and address, in that order, as destructured by the e-mail
    // dialog.
    val emailDialog = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA)).verticalScroll(rememberScrollState())) {
        WebNavbar("个人中心", bootstrap.siteName)
        Column(
            Modifier.fillMaxWidth().padding(14.dp).background(palette.tagBg, RoundedCornerShape(14.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The card switches wholly on the user: the prompt and button when signed out, or the
            // name, balance and VIP line when signed in.
            if (user == null) {
                Text("登录后同步书架、书币与会员", color = palette.tagText, fontSize = 14.sp)
                Button(onClick = onOpenLogin) { Text("登录 / 注册") }
            } else {
                Text(user.username, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = palette.tagText)
                Text("书币余额：${user.score}", fontSize = 14.sp)
                // The VIP line uses the primary colour only while VIP is active.
                Text("VIP：${user.vipLabel}", fontSize = 14.sp, color = if (user.vipActive) palette.primary else Color(0xFF62616A))
                // The reminder to bind an e-mail appears only for users without one.
                if (!user.hasEmail) Text("尚未绑定邮箱", fontSize = 12.sp, color = Color(0xFF62616A))
            }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp).background(Color.White, RoundedCornerShape(14.dp))) {
            // The wrapper picks at composition time: it returns the given action for a signed-in
            // user and the sign-in action otherwise. A screen is never opened for a signed-out
            // user through it.
            val loggedIn: (() -> Unit) -> () -> Unit = { open -> if (user != null) open else onOpenLogin }
            PcMenuItem(Icons.Filled.AccountBalanceWallet, "充值中心", "书币与 VIP", loggedIn(onOpenPay))
            PcMenuItem(Icons.AutoMirrored.Filled.ReceiptLong, "消费记录", onClick = loggedIn(onOpenRecord))
            PcMenuItem(Icons.Filled.EventAvailable, "任务中心", "每日签到与邀请", loggedIn(onOpenTaskCenter))
            // The lucky draw, theme and customer service entries are not wrapped, so they open
            // without signing in.
            PcMenuItem(Icons.Filled.CardGiftcard, "幸运抽奖", onClick = onOpenFate)
            PcMenuItem(Icons.Filled.Palette, "主题设置", onClick = onOpenTheme)
            PcMenuItem(Icons.Filled.Email, "绑定邮箱", onClick = loggedIn(onOpenBindEmail))
            PcMenuItem(Icons.Filled.Security, "安全中心", onClick = loggedIn(onOpenSecurity))
            PcMenuItem(Icons.Filled.Feedback, "意见反馈", onClick = loggedIn(onOpenFeedback))
            PcMenuItem(Icons.Filled.Headset, "联系客服", onClick = { showCsSheet.value = true })
            // Sign-out is offered only to signed-in users and calls the callback directly, with no
            // confirmation.
            if (user != null) PcMenuItem(Icons.AutoMirrored.Filled.ExitToApp, "退出登录", onClick = onLogoutComplete)
        }
        Spacer(Modifier.height(20.dp))
    }
    if (showCsSheet.value) {
        Dialog(onDismissRequest = { showCsSheet.value = false }) {
            Column(Modifier.background(Color.White, RoundedCornerShape(14.dp)).padding(16.dp)) {
                // The menu content receives the holders so that it can close this dialog and open
                // the chat or e-mail dialog.
                PersonalMenuContent(bootstrap, showCsSheet, showChat, emailDialog)
            }
        }
    }
    if (showChat.value) {
        Dialog(onDismissRequest = { showChat.value = false }) {
            // The WebView is created when the dialog opens, with JavaScript on and the custom
            // client. It loads the site's support address at a fixed height of 520dp.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        settings.javaScriptEnabled = true
                        webViewClient = PersonalWebViewClient()
                        loadUrl(bootstrap.onlineSupportUrl)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(520.dp),
            )
        }
    }
    // Destructuring follows the triple's order of title, text and address.
    emailDialog.value?.let { (title, text, address) ->
        val clipboard = LocalClipboardManager.current
        AlertDialog(
            onDismissRequest = { emailDialog.value = null },
            title = { Text(title) },
            text = { Text("$text\n$address") },
            confirmButton = { TextButton(onClick = { clipboard.setText(AnnotatedString(address)); emailDialog.value = null }) { Text("复制邮箱") } },
            dismissButton = { TextButton(onClick = { emailDialog.value = null }) { Text("关闭") } },
        )
    }
}

/**
 * The whole row is the tap target; the optional subtitle sits at the right end.
 */
@Composable
internal fun PcMenuItem(icon: ImageVector, label: String, sub: String? = null, onClick: () -> Unit) {
    val palette = LocalYymhPalette.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = palette.primary)
        Text(label, Modifier.padding(start = 12.dp).weight(1f), fontSize = 14.sp)
        if (sub != null) Text(sub, fontSize = 12.sp, color = Color(0xFF9CA3AF))
    }
}

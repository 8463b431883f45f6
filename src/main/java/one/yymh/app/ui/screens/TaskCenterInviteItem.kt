/*
 * Renders the invite-reward card for one lazy-list item. It shows two equal-width stat tiles, then
 * the per-invite reward line. If an invite link exists, it shows the link with a copy button;
 * otherwise it shows a bind-email button. The caller's message state carries the copy confirmation
 * back into this card.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.TaskCenterData
import one.yymh.app.theme.YymhPalette

/**
 * The caller owns both the clipboard and message; this composable only writes message on copy and
 * reads it for display.
 */
@Composable
internal fun LazyItemScope.TaskCenterInviteItem(
    data: TaskCenterData,
    clipboard: ClipboardManager,
    palette: YymhPalette,
    onBindEmail: () -> Unit,
    message: MutableState<String?>
) {
    FeatureCard {
        Text("邀请奖励", fontWeight = FontWeight.Bold)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair is value-over-label, and weight(1f) gives the tiles equal width; for
            // example, invitedCnt 3 renders "3 人" above "已邀请好友".
            listOf(
                "${data.invitedCnt} 人" to "已邀请好友",
                "${data.earned} 书币" to "累计获得奖励"
            ).forEach { pair ->
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.tagBg)
                        .padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(pair.first, color = palette.tagText, fontWeight = FontWeight.Bold)
                    Text(pair.second, color = Color(0xFF696975), fontSize = 11.sp)
                }
            }
        }
        Text("每成功邀请 1 位好友，可获得 ${data.inviteScore} 书币。", color = Color(0xFF696975), fontSize = 12.sp)
        // A blank link, whether empty or whitespace-only, counts as no link, so the bind-email
        // prompt appears instead of the copy controls.
        if (data.inviteUrl.isNotBlank()) {
            Text(data.inviteUrl, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Clicking copies the full link, not the ellipsized text shown above, and then sets
            // the shared message to the confirmation string.
            Button(
                onClick = {
                    clipboard.setText(AnnotatedString(data.inviteUrl))
                    message.value = "邀请链接已复制"
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("复制邀请链接") }
            // The confirmation shows only while message equals that exact string, so any other
            // value held in the same state stays hidden here.
            if (message.value == "邀请链接已复制") Text(message.value.orEmpty(), color = palette.tagText, fontSize = 12.sp)
        } else {
            // Binding is left entirely to the caller's onBindEmail callback.
            OutlinedButton(onClick = onBindEmail) { Text("绑定邮箱后邀请好友") }
        }
    }
}

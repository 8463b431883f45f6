/*
 * Renders the invite-history section of a card: a title, then one status line chosen from loading,
 * error or empty, then the rows of the current page and, when there is more than one page,
 * previous and next buttons. No state is held here. The list, the flags and the page index all
 * come from the constructor, and the buttons only write new values into invitePage and
 * inviteRequest for whoever observes them.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.InviteRecordItem
import one.yymh.app.theme.YymhPalette

/**
 * currentPage is zero-based, and pageCount is used as given. Neither is checked against the list
 * size here, so both must agree with invites and pageSize.
 */
internal class InviteListCardContent(
    private val currentPage: Int,
    private val pageSize: Int,
    private val pageCount: Int,
    private val invitesLoading: MutableState<Boolean>,
    private val inviteError: MutableState<String?>,
    private val inviteRequest: MutableIntState,
    private val invites: MutableState<List<InviteRecordItem>>,
    private val palette: YymhPalette,
    private val invitePage: MutableIntState
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(
            text = "邀请记录",
            fontWeight = FontWeight.Bold
        )
        // The status branches are exclusive and ordered: loading hides any error, and the empty
        // message appears only when neither loading nor an error is set.
        if (invitesLoading.value) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp))
        } else if (inviteError.value != null) {
            // Bumping the request counter triggers a reload of the invite list
            val onRetry = remember { { inviteRequest.intValue = inviteRequest.intValue + 1 } }
            // This lambda is remembered without keys and still works because it reads
            // inviteRequest at click time instead of capturing its value.
            TextButton(onClick = onRetry) {
                // TaskCenterInviteRetryText builds the button label from the error state and is
                // applied to the button's own row scope.
                TaskCenterInviteRetryText(inviteError)
            }
        } else if (invites.value.isEmpty()) {
            Text(
                text = "暂无邀请记录",
                color = Color(0xFF696975),
                fontSize = 13.sp
            )
        }
        // Only the invites of the current page are listed
        val page = invites.value
            .drop(currentPage * pageSize)
            .take(pageSize)
        // For example, currentPage 2 with pageSize 10 drops the first 20 items and takes indices
        // 20 to 29. A short last page yields fewer rows, and a page past the end yields none.
        page.forEachIndexed { index, item ->
            if (index > 0) {
                // Dividers go only between rows, never above the first one.
                HorizontalDivider(color = Color(0xFFF0F0F4))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives this column all remaining width, which keeps the score at the
                // right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.inviteMemberName,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = item.date + " " + item.week,
                        color = Color(0xFF696975),
                        fontSize = 11.sp
                    )
                }
                Text(
                    text = "+" + item.score + " 书币",
                    color = palette.tagText,
                    fontSize = 13.sp
                )
            }
        }
        // With one page or none, no pager is shown at all.
        if (pageCount > 1) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keying on currentPage rebuilds the lambda after each page change; without the
                // key it would keep writing the page number it first captured.
                val onPrevious = remember(currentPage) { { invitePage.intValue = currentPage - 1 } }
                TextButton(
                    onClick = onPrevious,
                    enabled = currentPage > 0
                ) {
                    Text("上一页")
                }
                // The label is one-based, so currentPage 2 with pageCount 5 reads 3 / 5.
                Text(
                    text = "${currentPage + 1} / $pageCount",
                    fontSize = 12.sp
                )
                val onNext = remember(currentPage) { { invitePage.intValue = currentPage + 1 } }
                // Next stays enabled while another page remains; with pageCount 5 it turns off at
                // currentPage 4, since 4 + 1 is not below 5.
                TextButton(
                    onClick = onNext,
                    enabled = currentPage + 1 < pageCount
                ) {
                    Text("下一页")
                }
            }
        }
    }
}

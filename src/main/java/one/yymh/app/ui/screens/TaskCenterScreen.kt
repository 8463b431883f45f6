/*
 * The task centre: the sign-in calendar with the daily sign-in, the invite link, and the invite
 * records paged ten at a time.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.InviteRecordItem
import one.yymh.app.data.TaskCenterData
import one.yymh.app.data.UserProfile
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.theme.YymhPalette
import one.yymh.app.ui.components.WebNavbar

/** A white rounded card that stacks its content. */
@Composable
internal fun FeatureCard(content: @Composable ColumnScope.() -> Unit) {
    // The padding comes after the background, so the 14dp inset lies inside the white rounded
    // area. The content lambda is handed straight to the Column, so callers lay out their children
    // in ColumnScope, spaced 10dp apart.
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** The sign-in card, the invite card and the invite records header of the task centre. */
internal fun taskCenterListContent(
    data: TaskCenterData,
    profile: UserProfile,
    scope: CoroutineScope,
    repository: AppRepository,
    onSigned: () -> Unit,
    palette: YymhPalette,
    signMessage: MutableState<String?>,
    signedDate: MutableState<String>,
    signing: MutableState<Boolean>,
    taskRequest: MutableIntState,
    clipboard: ClipboardManager,
    onBindEmail: () -> Unit,
    copyMessage: MutableState<String?>,
    invitePage: MutableIntState,
    inviteError: MutableState<String?>,
    signError: MutableState<String?>,
    inviteRequest: MutableIntState,
    listScope: LazyListScope,
) = with(listScope) {
    // The sign-in card reads everything from the TaskCenterData loaded by the screen. A successful
    // sign-in shows up here only after taskRequest reloads that data.
    item {
        FeatureCard {
            Text("每日签到", fontWeight = FontWeight.Bold)
            // The streak count comes from data.lxqd and the balance from data.score, both as
            // returned by the server.
            Text("${profile.username} · 书币 ${data.score} · 已连续签到 ${data.lxqd} 天", fontSize = 13.sp, color = Color(0xFF696975))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Each entry of signDays gets one column, spread by SpaceBetween across a single
                // row that never wraps, so every day shares the card's width.
                data.signDays.forEach { day ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Only the last five characters of each date string are shown. Today's
                        // entry is drawn in the palette's primary colour and the other entries in
                        // grey.
                        Text(day.date.takeLast(5), fontSize = 10.sp, color = if (day.today) palette.primary else Color(0xFF696975))
                        // A signed day shows a check mark in the primary colour, and an unsigned
                        // day shows its day number in light grey.
                        Text(if (day.signed) "✓" else "${day.day}", color = if (day.signed) palette.primary else Color(0xFF9CA3AF), fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The daily reward and the three streak bonuses are all read from the data, so the
            // 7/15/50 in the text is fixed while the amounts are not.
            Text("每日签到得 ${data.signScore} 书币；连续 7/15/50 天另得 ${data.signGift7}/${data.signGift15}/${data.signGift50} 书币", fontSize = 12.sp, color = Color(0xFF696975))
            // signing is set before the launch so the button disables at once. It stays disabled
            // while signedToday is true.
            Button(
                onClick = {
                    signing.value = true
                    scope.launch {
                        // The request runs in the screen's coroutine scope, and the result is
                        // branched on Ok or Err.
                        when (val r = repository.dailySign()) {
                            is ApiResult.Ok -> {
                                // On success the server's message is kept, and any earlier error
                                // is cleared so the message below the button is not hidden by a
                                // stale error.
                                signMessage.value = r.data
                                signError.value = null
                                // The date of the entry marked today is recorded. If no entry is
                                // marked today, this stores an empty string.
                                signedDate.value = data.signDays.firstOrNull { it.today }?.date.orEmpty()
                                // Incrementing taskRequest restarts the screen's LaunchedEffect
                                // keyed on it, which fetches the task centre again so signedToday,
                                // the score and the calendar update. The caller's onSigned runs
                                // afterwards.
                                taskRequest.intValue++
                                onSigned()
                            }
                            is ApiResult.Err -> signError.value = r.message
                        }
                        // This runs after both branches, so the button is enabled again after
                        // either a success or an error response.
                        signing.value = false
                    }
                },
                enabled = !signing.value && !data.signedToday,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (data.signedToday) "今日已签到" else if (signing.value) "签到中…" else "立即签到") }
            (signError.value ?: signMessage.value)?.let { Text(it, color = palette.tagText, fontSize = 13.sp) }
        }
    }
    // The invite card gets the clipboard and copyMessage, so copying the link can report back
    // through shared state.
    item { TaskCenterInviteItem(data, clipboard, palette, onBindEmail, copyMessage) }
    // The header row gives the total invite count from the task centre data and a button to reload
    // the records.
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("共邀请 ${data.inviteNum} 人", Modifier.weight(1f), fontSize = 13.sp, color = Color(0xFF696975))
            // A refresh clears the old error, returns to the first page and increments
            // inviteRequest. The increment restarts the invites LaunchedEffect, which fetches the
            // records again.
            TextButton(onClick = { inviteError.value = null; invitePage.intValue = 0; inviteRequest.intValue++ }) { Text("刷新记录") }
        }
    }
}

/**
 * Two effects load data independently: the task centre keyed on taskRequest, and the invite
 * records keyed on inviteRequest. The list content writes back into the same state holders to
 * trigger reloads.
 */
@Composable
fun TaskCenterScreen(repo: AppRepository, user: UserProfile?, onLogin: () -> Unit, onBack: () -> Unit, onRefresh: () -> Unit) {
    val palette = LocalYymhPalette.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // data stays null until the first successful fetch. While it is null, the screen shows only
    // the loading or error placeholder.
    val data = remember { mutableStateOf<TaskCenterData?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val signMessage = remember { mutableStateOf<String?>(null) }
    val signError = remember { mutableStateOf<String?>(null) }
    val signedDate = remember { mutableStateOf("") }
    val signing = remember { mutableStateOf(false) }
    val taskRequest = remember { mutableIntStateOf(0) }
    val copyMessage = remember { mutableStateOf<String?>(null) }
    val invites = remember { mutableStateOf<List<InviteRecordItem>>(emptyList()) }
    // invitesLoading starts as true, so the records area shows as loading from the first frame
    // rather than as an empty list.
    val invitesLoading = remember { mutableStateOf(true) }
    val inviteError = remember { mutableStateOf<String?>(null) }
    val inviteRequest = remember { mutableIntStateOf(0) }
    val invitePage = remember { mutableIntStateOf(0) }
    // This effect runs on first composition and again on each taskRequest increment. If a reload
    // fails, loadError is set but the earlier data stays, and loadError is shown only while data
    // is null.
    LaunchedEffect(taskRequest.intValue) {
        when (val r = repo.fetchTaskCenter()) {
            is ApiResult.Ok -> data.value = r.data
            is ApiResult.Err -> loadError.value = r.message
        }
    }
    // On failure the previous list is kept, and only inviteError changes. On success the error is
    // cleared. Loading is switched off in either case.
    LaunchedEffect(inviteRequest.intValue) {
        invitesLoading.value = true
        when (val r = repo.fetchInviteRecords()) {
            is ApiResult.Ok -> { invites.value = r.data; inviteError.value = null }
            is ApiResult.Err -> inviteError.value = r.message
        }
        invitesLoading.value = false
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        WebNavbar("任务中心", "签到领书币，邀请得奖励", onBack)
        val d = data.value
        // The full-screen placeholder appears until both a signed-in user and loaded data are
        // present.
        if (user == null || d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // An error message takes the place of the spinner once a fetch has failed.
                loadError.value?.let { Text(it) } ?: CircularProgressIndicator()
            }
            // Returning from the Column lambda skips the list but keeps the navbar that was
            // composed above it.
            return@Column
        }
        val pageSize = 10
        // This is ceiling division. For example, 25 records give (25 + 9) / 10 = 3 pages, and 0
        // records give 0 pages.
        val pageCount = (invites.value.size + pageSize - 1) / pageSize
        // The page index is clamped to the available pages. With 3 pages a stored 5 becomes 2, and
        // with 0 pages the range is 0..0, so the result is 0. The clamped value is not written
        // back to invitePage.
        val currentPage = invitePage.intValue.coerceIn(0, maxOf(0, pageCount - 1))
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The instance is built and then invoked with this LazyListScope, adding the sign-in,
            // invite and header items. onRefresh is passed as the onSigned callback, and onLogin
            // as the callback for binding an e-mail.
            TaskCenterListContent(
                d, user, scope, repo, onRefresh, palette, signMessage, signedDate, signing, taskRequest, clipboard, onLogin,
                copyMessage, invitePage, inviteError, signError, inviteRequest,
            )(this)
            // The current records page sits in one list item, built from the clamped page, the
            // page count and the shared loading, error and request states.
            item { InviteListItemContent(currentPage, pageSize, pageCount, invitesLoading, inviteError, inviteRequest, invites, palette, invitePage)(this) }
        }
    }
}

/*
 * Sends feedback (a description up to 180 characters, a contact and an optional screenshot up to
 * 2 MB) and lists earlier feedback with the service's replies.
 */
package one.yymh.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.FeedbackAttachment
import one.yymh.app.data.FeedbackItem
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.theme.YymhPalette
import one.yymh.app.ui.components.WebNavbar

/** Sends the form; on success it empties the description and screenshot and reloads the list. */
internal suspend fun sendFeedback(
    repo: AppRepository,
    body: MutableState<String>,
    contact: MutableState<String>,
    attachment: MutableState<FeedbackAttachment?>,
    message: MutableState<String?>,
    request: MutableIntState,
    busy: MutableState<Boolean>,
) {
    // The description and contact are trimmed before sending; a null attachment means the request
    // carries no screenshot.
    when (val r = repo.submitFeedback(body.value.trim(), contact.value.trim(), attachment.value)) {
        is ApiResult.Ok -> {
            // A blank success text from the server falls back to the fixed confirmation text.
            message.value = r.data.ifBlank { "反馈已提交" }
            // The contact is kept so the next report can reuse it; only the description and the
            // screenshot are cleared.
            body.value = ""
            attachment.value = null
            // Bumping request restarts the LaunchedEffect keyed on it in FeedbackScreen, which
            // fetches the list again so the new entry appears.
            request.intValue++
        }
        is ApiResult.Err -> message.value = r.message
    }
    // Cleared after either outcome, so the label from feedbackSendContent returns to its idle
    // text.
    busy.value = false
}

@Composable
internal fun feedbackContactPlaceholder() = Text("选填，方便客服联系你")

@Composable
internal fun feedbackLeadingIcon(palette: YymhPalette) = Icon(Icons.Filled.Email, null, tint = palette.tagText)

@Composable
internal fun feedbackContentPlaceholder() = Text("请描述遇到的问题，至少 10 个字")

@Composable
internal fun removeAttachmentContent() = Text("移除")

/**
 * Reads busy.value during composition, so the label recomposes as soon as a send starts or ends.
 */
@Composable
internal fun feedbackSendContent(busy: MutableState<Boolean>) = Text(if (busy.value) "提交中…" else "提交反馈")

/**
 * All form state is remembered here and handed by reference to FeedbackFormColumnContent,
 * sendFeedback and pickFeedbackAttachment, so a change made in any of them shows on this screen.
 */
@Composable
fun FeedbackScreen(repo: AppRepository, onBack: () -> Unit) {
    val palette = LocalYymhPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contact = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val attachment = remember { mutableStateOf<FeedbackAttachment?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val request = remember { mutableIntStateOf(0) }
    val feedbacks = remember { mutableStateOf<List<FeedbackItem>>(emptyList()) }
    // A cancelled pick returns a null uri and leaves the form unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Set before the coroutine starts, and passed with message and attachment to
            // pickFeedbackAttachment, which reads the chosen file.
            busy.value = true
            scope.launch { pickFeedbackAttachment(context, uri, message, attachment, busy) }
        }
    }
    // Runs on first composition and again after each successful send; an Err result fails the as?
    // cast, so the list already shown stays.
    LaunchedEffect(request.intValue) { (repo.fetchFeedbacks() as? ApiResult.Ok)?.let { feedbacks.value = it.data } }
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        WebNavbar("意见反馈", "我们会尽快回复", onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(
                    Modifier.fillMaxWidth().padding(14.dp).background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    with(FeedbackFormColumnContent(scope, repo, contact, busy, palette, body, picker, attachment, message, request)) { invoke() }
                }
            }
            item { Text("我的反馈", Modifier.padding(horizontal = 14.dp), fontWeight = FontWeight.Bold) }
            // Rows are keyed by id so they keep their identity across reloads; LazyColumn requires
            // these keys to be unique.
            items(feedbacks.value, key = { it.id }) { f ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)) {
                    Text(f.content, fontSize = 14.sp)
                    // Only a marker appears; the screenshot itself is not loaded here.
                    if (f.image.isNotBlank()) Text("已附截图", fontSize = 11.sp, color = Color(0xFF9CA3AF))
                    // Unanswered items show a grey waiting text, and answered ones show the reply
                    // in the primary colour.
                    Text(f.reply.ifBlank { "等待客服回复" }, fontSize = 12.sp, color = if (f.reply.isBlank()) Color(0xFF9CA3AF) else palette.primary)
                    Text(f.showtime, fontSize = 11.sp, color = Color(0xFF9CA3AF))
                }
            }
        }
    }
}

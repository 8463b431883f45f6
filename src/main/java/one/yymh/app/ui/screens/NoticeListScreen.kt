/*
 * Announcements, paged, with the replies to the user's feedback on top; and one announcement's
 * text.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.FeedbackItem
import one.yymh.app.data.NoticeItem
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.WebNavbar

/**
 * The whole card is clickable; the excerpt is capped at two lines, and the excerpt and time lines
 * are left out when blank.
 */
@Composable
internal fun NoticeRow(icon: ImageVector, title: String, excerpt: String, time: String = "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp).background(Color.White, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = LocalYymhPalette.current.primary)
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            if (excerpt.isNotBlank()) Text(excerpt, fontSize = 12.sp, color = Color(0xFF62616A), maxLines = 2)
            if (time.isNotBlank()) Text(time, fontSize = 11.sp, color = Color(0xFF9CA3AF))
        }
    }
}

/**
 * Replies are loaded once for each login state and notices page by page. The footer item owns the
 * paging and retry controls through the page and retry state it is given.
 */
@Composable
fun NoticeListScreen(repo: AppRepository, loggedIn: Boolean, onBack: () -> Unit, onNoticeClick: (Int) -> Unit, onFeedback: () -> Unit) {
    val list = remember { mutableStateOf<List<NoticeItem>>(emptyList()) }
    val replies = remember { mutableStateOf<List<FeedbackItem>>(emptyList()) }
    // Starts true so the footer can show loading before the first response arrives.
    val loading = remember { mutableStateOf(true) }
    val failure = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    val lastPage = remember { mutableStateOf(true) }
    val page = remember { mutableIntStateOf(1) }
    // Bumping page loads the next page and bumping retry repeats the same page after a failure;
    // both restart this effect.
    LaunchedEffect(page.intValue, retry.intValue) {
        when (val r = repo.fetchNotices(page.intValue)) {
            is ApiResult.Ok -> {
                // Page 1 replaces the list and later pages append to it; for example 20 items from
                // page 1 and 20 from page 2 give 40 rows.
                list.value = if (page.intValue == 1) r.data.first else list.value + r.data.first
                // The second value of the pair is the flag the footer reads to stop asking for
                // more pages.
                lastPage.value = r.data.second
                failure.value = null
            }
            is ApiResult.Err -> failure.value = r.message
        }
        // Cleared after either outcome.
        loading.value = false
    }
    // Only answered feedback shows here, as a way back to the feedback page.
    LaunchedEffect(loggedIn) {
        // A logged-out user gets an empty list without a request, a failed fetch gives an empty
        // list through orEmpty, and only items with a reply are kept.
        replies.value = if (!loggedIn) emptyList() else (repo.fetchFeedbacks() as? ApiResult.Ok)?.data.orEmpty().filter { it.reply.isNotBlank() }
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        WebNavbar("公告通知", "站点公告与客服回复", onBack)
        LazyColumn(Modifier.fillMaxSize()) {
            // Reply rows have no key, so they are identified by position.
            items(replies.value.size) { FeedbackItemContent(replies.value, onFeedback)(this, it) }
            // Keys are "n" plus the notice id, so each notice id must appear only once in the
            // list.
            items(list.value.size, key = { "n${list.value[it].id}" }) { NoticeItemContent(list.value, onNoticeClick)(this, it) }
            // Nothing else in this screen changes page or retry; they are only handed to this
            // footer.
            item { NoticeFooterItem(loading, failure, retry, list, lastPage, page)(this) }
        }
    }
}

/**
 * Keyed on id, so opening another notice fetches its own detail.
 */
@Composable
fun NoticeDetailScreen(repo: AppRepository, id: Int, onBack: () -> Unit) {
    val notice = remember { mutableStateOf<NoticeItem?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(id) {
        when (val r = repo.fetchNoticeDetail(id)) {
            is ApiResult.Ok -> notice.value = r.data
            is ApiResult.Err -> error.value = r.message
        }
    }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        WebNavbar("公告详情", onBack = onBack)
        val n = notice.value
        if (n == null) {
            // The error text replaces the spinner once the fetch has failed.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { error.value?.let { Text(it) } ?: CircularProgressIndicator() }
        } else {
            // The column scrolls, so text longer than the screen can still be read.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(n.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(n.timeText, fontSize = 12.sp, color = Color(0xFF9CA3AF))
                Text(n.plainContent, fontSize = 14.sp, lineHeight = 22.sp)
            }
        }
    }
}

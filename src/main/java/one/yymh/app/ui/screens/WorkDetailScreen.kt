/*
 * A comic's or a novel's detail page: cover and facts, read and bookshelf buttons, the latest
 * chapter and the catalog, the description, comments with stars (comics), and related works.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.WorkDetail
import one.yymh.app.data.WorkItem
import one.yymh.app.theme.LocalYymhPalette
import one.yymh.app.ui.components.AutoDismissMessage
import one.yymh.app.ui.components.WebNavbar
import one.yymh.app.ui.components.WorkStat

/**
 * Comics and novels use the same state but different fetches, comment UI and recommendation UI.
 * isComic is not an effect key, so the effects are restarted only by changes to id, loggedIn or
 * the reload counter.
 */
@Composable
fun WorkDetailScreen(
    repository: AppRepository,
    id: Int,
    isComic: Boolean,
    loggedIn: Boolean,
    onBack: () -> Unit,
    onOpenLogin: () -> Unit,
    onOpenReader: (Int) -> Unit,
    onOpenBook: (Int) -> Unit,
) {
    val palette = LocalYymhPalette.current
    val scope = rememberCoroutineScope()
    val isNovel = !isComic
    // detail stays null until the first successful fetch, and everything below the navbar waits on
    // it.
    val detail = remember { mutableStateOf<WorkDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val toastMsg = remember { mutableStateOf<String?>(null) }
    val descriptionExpanded = remember { mutableStateOf(false) }
    // This is filled in by DescriptionItem and decides whether an expand control is needed.
    val descriptionOverflows = remember { mutableStateOf(false) }
    val showChapterList = remember { mutableStateOf(false) }
    val showCommentDialog = remember { mutableStateOf(false) }
    val commentText = remember { mutableStateOf("") }
    // A new comment starts at five stars until one of the star buttons is tapped.
    val rating = remember { mutableIntStateOf(5) }
    // The comic result is a map whose keys "tags", "genre" and "suggestions" are read by the three
    // related sections near the end of the list.
    val related = remember { mutableStateOf<ApiResult<Map<String, List<WorkItem>>?>?>(null) }
    val novelRelated = remember { mutableStateOf<ApiResult<List<WorkItem>>?>(null) }
    // Each increment of this counter restarts the recommendation effect, which is how the novel
    // header reloads the list.
    val recommendationRequest = remember { mutableIntStateOf(0) }
    // Signing in reloads the page, so the reading progress and bookshelf state become the user's.
    LaunchedEffect(id, loggedIn) {
        // The comic or novel endpoint is chosen by isComic. On an error the earlier detail is
        // kept, so after a failed reload, for example when signing in, the old page stays on
        // screen and the error is not shown.
        when (val r = if (isComic) repository.fetchBookDetail(id) else repository.fetchNovelDetail(id)) {
            is ApiResult.Ok -> detail.value = r.data
            is ApiResult.Err -> error.value = r.message
        }
    }
    // Comics replace their result only when the new one arrives. Novels reset to null first, so
    // the list empties and the status text is shown while the request runs.
    LaunchedEffect(id, recommendationRequest.intValue) {
        if (isComic) related.value = repository.fetchComicRecommendations(id)
        else {
            novelRelated.value = null
            novelRelated.value = repository.fetchNovelRecommendations(id)
        }
    }
    // Every route into the reader passes through this gate, so a signed-out user is sent to login
    // instead.
    val read: (Int) -> Unit = { chapterId -> if (!loggedIn) onOpenLogin() else onOpenReader(chapterId) }
    Box(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        Column(Modifier.fillMaxSize()) {
            // Until the detail loads, the navbar shows a generic title.
            WebNavbar(detail.value?.title ?: "作品详情", onBack = onBack)
            val d = detail.value
            if (d == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    val err = error.value
                    // The error text takes the place of the spinner once the fetch has failed.
                    if (err != null) Text(err, color = Color(0xFF62616A)) else CircularProgressIndicator(color = palette.primary)
                }
                return@Column
            }
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The cover falls back to d.image when it is blank. The image is cropped
                        // into a fixed 105×140dp frame with a grey background behind it while
                        // loading.
                        AsyncImage(d.cover.ifBlank { d.image }, d.title, Modifier.width(105.dp).height(140.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF1F2F6)), contentScale = ContentScale.Crop)
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(d.title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            // A blank author is shown as 佚名.
                            Text("作者：${d.auther.ifBlank { "佚名" }}", fontSize = 12.sp, color = Color(0xFF62616A))
                            // Blank parts are dropped before joining. For example, a status of 连载
                            // with a blank genre and no free offer gives just 连载, with no stray
                            // separators.
                            Text(listOf(d.statusText, d.ticaiTitle, if (d.xianmian) "限免" else "").filter { it.isNotBlank() }.joinToString(" · "), fontSize = 12.sp, color = palette.primary)
                            if (d.keywords.isNotEmpty()) Text(d.keywords.joinToString(" "), fontSize = 12.sp, color = Color(0xFF7B7F8A))
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { WorkStat(d.mark, true); WorkStat(d.view, false) }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The continue chapter wins over the first chapter. With a continue id of
                        // 0 and a first id of 12, the button opens chapter 12. The button is
                        // disabled only when both ids are 0 or below.
                        OutlinedButton(
                            onClick = { read(if (d.continueChapterId > 0) d.continueChapterId else d.firstChapterId) },
                            modifier = Modifier.weight(1f),
                            enabled = d.firstChapterId > 0 || d.continueChapterId > 0,
                        ) { ContinueReadingLabel(d, palette)(this) }
                        // Signed-out users are sent to login. Otherwise the toggle runs with the
                        // detail state and toastMsg, so the button and the toast reflect the
                        // outcome.
                        Button(
                            onClick = {
                                if (!loggedIn) onOpenLogin() else scope.launch { toggleWorkSubscription(repository, d, isNovel, detail, toastMsg) }
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = palette.primary),
                        ) { BookmarkIconContent(d)(this) }
                    }
                    // The last-read line appears only when the server returns a non-blank title.
                    if (d.lastReadTitle.isNotBlank()) Text("上次读到：${d.lastReadTitle}", Modifier.padding(horizontal = 14.dp, vertical = 6.dp), fontSize = 12.sp, color = Color(0xFF7B7F8A))
                }
                // The chapter card receives the catalog flag and the login gate inputs, so opening
                // the catalog and reading follow the same rules as the buttons above.
                item { WorkDetailChapterItem(d, isNovel, showChapterList, loggedIn, onOpenLogin, onOpenReader) }
                item { DescriptionItem(d, descriptionExpanded, descriptionOverflows, palette)(this) }
                // Only comics get the comment section and the three related-works rows.
                if (isComic) {
                    item {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("评论 (${d.comments.size})", Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            TextButton(onClick = { if (!loggedIn) onOpenLogin() else showCommentDialog.value = true }) { WriteCommentLabel(palette) }
                        }
                    }
                    // The form is an extra list item that exists only while showCommentDialog is
                    // true.
                    if (showCommentDialog.value) item {
                        // The comment form opens under its header: stars, the text and the send button.
                        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp).background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp)) {
                            // Star i sets the rating to i, so tapping the third star gives 3. Each
                            // button carries its own spoken label, because the icons have no text.
                            Row { for (i in 1..5) IconButton(onClick = { rating.intValue = i }, modifier = Modifier.size(36.dp).semantics { contentDescription = "第 $i 颗星" }) { StarIcon(i, rating)() } }
                            OutlinedTextField(commentText.value, { commentText.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("说说你的看法") })
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                TextButton(onClick = { showCommentDialog.value = false }) { Text("取消") }
                                // The comment is sent for d.id, and the text, rating, toast and
                                // form-visibility states are handed to submitComment.
                                TextButton(onClick = { scope.launch { submitComment(repository, d.id, commentText, rating, toastMsg, showCommentDialog) } }) { Text("发布") }
                            }
                        }
                    }
                    // The key is "c" plus the comment id. Lazy list keys must be unique, so each
                    // comment id may appear only once in d.comments.
                    items(d.comments, key = { "c${it.id}" }) { c ->
                        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp).background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp)) {
                            // The score is clamped to 0..5 before being repeated. A 7 shows five
                            // stars, and a -1 shows none instead of making repeat throw.
                            Text("${c.username}  ${"★".repeat(c.score.coerceIn(0, 5))}", fontSize = 12.sp, color = palette.tagText)
                            Text(c.content, fontSize = 13.sp)
                            if (c.reply.isNotBlank()) Text("回复：${c.reply}", fontSize = 12.sp, color = Color(0xFF7B7F8A))
                        }
                    }
                    // All three sections read the same related state, each picking its own key
                    // from the map.
                    item { RelatedWorksSection("tags", related, "相同标签", onOpenBook) }
                    item { RelatedWorksSection("genre", related, "同类题材", onOpenBook) }
                    item { RelatedWorksSection("suggestions", related, "猜你喜欢", onOpenBook) }
                } else {
                    // Novels get a header that can bump recommendationRequest, followed by either
                    // the list or a status line.
                    item { RecommendationHeaderItem(recommendationRequest, novelRelated)(this) }
                    // Only a successful result yields works. A null or Err result gives an empty
                    // list.
                    val list = (novelRelated.value as? ApiResult.Ok)?.data.orEmpty()
                    // An empty list shows the status text, which also covers loading and errors.
                    // Otherwise there is one item per work, addressed by index.
                    if (list.isEmpty()) item { RecommendationStatusText(novelRelated)(this) }
                    else items(list.size) { RelatedItemContent(list, onOpenBook)(this, it) }
                }
            }
        }
        // The toast is placed in the Box after the Column, so it draws over the list at the bottom
        // centre. Blank messages are skipped.
        toastMsg.value?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                Modifier.align(Alignment.BottomCenter).padding(24.dp).background(Color(0xCC000000), RoundedCornerShape(8.dp)).padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
        }
    }
    // AutoDismissMessage is given the current message and clears toastMsg through the callback.
    AutoDismissMessage(toastMsg.value) { toastMsg.value = null }
    // The catalog dialog needs the loaded detail, so nothing more is composed until it exists.
    val d = detail.value ?: return
    if (showChapterList.value) {
        // Picking a chapter closes the dialog and then goes through the login gate. The trailing
        // lambda closes the dialog when it is dismissed.
        ReaderCatalogDialog(d.chapters, d.continueChapterId, isComic, true, d.xianmian, d.title, onSelect = { showChapterList.value = false; read(it) }) {
            showChapterList.value = false
        }
    }
}

/** One tappable row of the chapter card: icon, label, value and an optional note on the right. */
@Composable
internal fun DetailLinkRow(icon: ImageVector, label: String, value: String, note: String = "", onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the touch target.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, and it is tinted with the current palette's primary
        // colour.
        Icon(icon, null, Modifier.size(18.dp), tint = LocalYymhPalette.current.primary)
        Text(label, Modifier.padding(horizontal = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The value takes the remaining width and is held to one line, which pushes any note to
        // the right edge.
        Text(value, Modifier.weight(1f), fontSize = 13.sp, color = Color(0xFF62616A), maxLines = 1)
        // The note is drawn only when it is non-blank.
        if (note.isNotBlank()) Text(note, fontSize = 11.sp, color = Color(0xFF9CA3AF))
    }
}

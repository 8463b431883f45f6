/*
 * Draws the footer under the notice list by reading state holders owned by the caller. It shows
 * exactly one of four states, or nothing. Its buttons do not fetch anything: they set loading and
 * bump the retry or page counter, and whatever observes those counters must do the load and then
 * clear loading.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.NoticeItem

/**
 * 公告列表分页尾：加载转圈 / 失败点按重试 / 空列表提示 / 非末页时加载更多。
 */
internal class NoticeFooterItem(
    private val loading: MutableState<Boolean>,
    private val failure: MutableState<String?>,
    private val retry: MutableIntState,
    private val list: MutableState<List<NoticeItem>>,
    private val lastPage: MutableState<Boolean>,
    private val page: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            // Order decides priority: loading hides a stale failure, and an empty list shows its
            // hint before lastPage is checked. A non-empty last page matches no branch and leaves
            // the box blank.
            when {
                loading.value -> CircularProgressIndicator(Modifier.size(24.dp))
                failure.value != null -> TextButton(
                    onClick = { loading.value = true; retry.intValue += 1 },
                ) { Text("加载失败，点此重试") }
                list.value.isEmpty() -> Text(
                    "暂无公告", color = Color(0xFF77777F), fontSize = 13.sp,
                )
                // Raising page is the only signal that the next page is wanted.
                !lastPage.value -> TextButton(
                    onClick = { loading.value = true; page.intValue += 1 },
                ) { Text("加载更多") }
            }
        }
    }
}

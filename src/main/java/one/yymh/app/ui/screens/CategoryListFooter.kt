/*
 * Draws the footer under a lazy list and shows exactly one state, checked in order: a spinner
 * while loading, an error with a retry button, an empty message, a load-more button, or an end
 * message. The buttons drive fetching only by changing shared state: retry increments reload and
 * load more increments page. Both set loading to true first, so the spinner replaces the button at
 * once.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import one.yymh.app.data.WorkItem

internal class CategoryListFooter(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val reload: MutableIntState,
    private val list: MutableState<List<WorkItem>>,
    private val lastPage: MutableState<Boolean>,
    private val page: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Loading is checked first, so an old error or an empty list stays hidden until
            // loading becomes false again.
            if (loading.value) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else if (error.value != null) {
                Text(error.value ?: "", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                // Retry leaves page unchanged and only increments reload, for example from 3 to 4,
                // so the same page can be requested again.
                TextButton(onClick = { loading.value = true; error.value = null; reload.intValue++ }) { RetryText() }
            } else if (list.value.isEmpty()) {
                Text("暂无符合条件的作品", color = Color(0xFF7B7F8A), fontSize = 13.sp)
            } else if (!lastPage.value) {
                TextButton(onClick = { loading.value = true; page.intValue++ }) { LoadMoreText() }
            } else {
                Text("已经到底了", color = Color(0xFF9CA3AF), fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun RetryText() = Text("重试", fontSize = 13.sp)

@Composable
private fun LoadMoreText() = Text("加载更多", fontSize = 13.sp)

/*
 * Draws the single footer item below the search results and shows exactly one status at a time.
 * Retry and load-more fetch nothing themselves. They only set loading to true and increment a
 * shared counter, request or page, in the caller's state.
 */
package one.yymh.app.ui.screens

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import one.yymh.app.data.WorkItem

/** Footer of the search results: progress, error with retry, empty notice or a load-more button. */
internal class SearchStatusContent(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val request: MutableIntState,
    private val results: MutableState<List<WorkItem>>,
    private val lastPage: MutableState<Boolean>,
    private val page: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Column(Modifier.fillMaxWidth().padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Branch order sets priority. A load in progress hides a stale error, and an error
            // hides the empty notice. When results exist and lastPage is true, no branch matches
            // and the footer stays blank.
            when {
                loading.value -> CircularProgressIndicator(Modifier.size(24.dp))
                error.value != null -> {
                    Text(error.value.orEmpty(), color = MaterialTheme.colorScheme.error)
                    // This lambda is remembered without keys, yet it still acts on current values
                    // because it reads the states when clicked. Setting loading first makes the
                    // next recomposition show the spinner instead of this branch.
                    val onRetry: () -> Unit = remember {
                        { loading.value = true; request.intValue = request.intValue + 1 }
                    }
                    TextButton(onClick = onRetry) { Text("重试") }
                }
                results.value.isEmpty() -> Text("未找到相关作品", color = Color(0xFF7B7F8A))
                !lastPage.value -> {
                    // Increments the page by one, for example from 2 to 3. Loading is set first so
                    // this button gives way to the spinner.
                    val onLoadMore = remember {
                        { loading.value = true; page.intValue = page.intValue + 1 }
                    }
                    TextButton(onClick = onLoadMore) { Text("加载更多") }
                }
            }
        }
    }
}

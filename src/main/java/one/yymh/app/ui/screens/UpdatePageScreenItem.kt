/*
 * Draws the footer item of a paged lazy list from shared state holders it does not own, and
 * changes only the retry and requested-page counters plus the loading flag. Each tap of a button
 * raises a counter by one, so any code that watches these counters gets a new value for every tap.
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
import one.yymh.app.theme.YymhPalette

internal class UpdatePageScreenItem(
    private val palette: YymhPalette,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val retry: MutableIntState,
    private val list: MutableState<List<WorkItem>>,
    private val lastPage: MutableState<Boolean>,
    private val requestedPage: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The branches are checked in order and only the first true one is shown. For example,
            // if the list is empty and lastPage is true, the empty-list message appears instead of
            // the end-of-data text. An error message only appears while loading is false.
            when {
                loading.value -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(26.dp),
                        color = palette.primary,
                    )
                }
                error.value != null -> {
                    Text(error.value.orEmpty(), color = MaterialTheme.colorScheme.error)
                    // Retry only raises the counter and does not touch loading or error.
                    TextButton(
                        onClick = { retry.intValue += 1 },
                    ) { Text("重试") }
                }
                // This message also covers the case where the list is empty because an earlier
                // load finished with no items.
                list.value.isEmpty() -> {
                    Text("暂时没有记录", color = Color(0xFF757575), fontSize = 13.sp)
                }
                lastPage.value -> {
                    Text("数据到底", color = Color(0xFF757575), fontSize = 13.sp)
                }
                else -> {
                    // Loading is set to true before the page counter goes up. The next composition
                    // then shows the spinner in place of this button.
                    TextButton(
                        onClick = {
                            loading.value = true
                            requestedPage.intValue += 1
                        },
                    ) { Text("加载") }
                }
            }
        }
    }
}

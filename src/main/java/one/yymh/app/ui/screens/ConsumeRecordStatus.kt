/*
 * Footer item for the consume-record list that shows one state: a spinner while loading, a retry
 * button on error, empty-list text, or a load-more button while more pages remain. The buttons
 * never fetch anything; they only bump request or page and set loading.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import one.yymh.app.data.ConsumeRecordItem

@Composable
fun LazyItemScope.ConsumeRecordStatus(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    request: MutableIntState,
    records: MutableState<List<ConsumeRecordItem>>,
    lastPage: MutableState<Boolean>,
    page: MutableIntState,
) {
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        // Branch order sets priority: loading hides an error, and an error hides the empty text.
        // With records present and lastPage true, the box stays empty.
        when {
            loading.value -> CircularProgressIndicator(Modifier.size(24.dp))
            error.value != null -> {
                TextButton({
                    // Bumping request instead of page retries the same page; setting loading swaps
                    // the button for the spinner at once.
                    request.intValue = request.intValue + 1
                    loading.value = true
                }) {
                    ConsumeRecordRetryLabel(error)
                }
            }
            records.value.isEmpty() -> Text("暂无消费记录", color = Color(0xFF696975))
            !lastPage.value -> {
                OutlinedButton({
                    loading.value = true
                    page.intValue = page.intValue + 1
                }) {
                    Text("加载更多")
                }
            }
        }
    }
}

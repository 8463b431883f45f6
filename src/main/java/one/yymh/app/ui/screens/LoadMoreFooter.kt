/*
 * Draws the footer under the shelf list: a spinner while loading, a retry button after an error,
 * or a load-more button. The first matching branch wins, so loading hides an error, and the box is
 * empty when nothing applies.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LoadMoreFooter(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    reload: MutableIntState,
    mode: MutableIntState,
    lastPage: MutableState<Boolean>,
    page: MutableIntState,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        when {
            readLoading(loading) -> CircularProgressIndicator(Modifier.size(24.dp))
            // Retry sets loading and raises reload by one, e.g. 4 to 5, so whatever observes
            // reload fetches again. The label shows the error text before the retry word.
            readError(error) != null -> TextButton(onClick = {
                writeLoading(loading, true)
                writeReload(reload, readReload(reload) + 1)
            }) { Text("${readError(error) ?: ""} · 重试") }
            // Paging exists only in mode 0 and stops once lastPage is true. A click marks loading
            // and advances page, e.g. 2 to 3.
            readMode(mode) == 0 && !readLastPage(lastPage) -> TextButton(onClick = {
                writeLoading(loading, true)
                writePage(page, readPage(page) + 1)
            }) { Text("加载更多") }
        }
    }
}

internal fun readLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readError(state: MutableState<String?>): String? = state.value

internal fun readReload(state: MutableIntState): Int = state.intValue

internal fun writeReload(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readMode(state: MutableIntState): Int = state.intValue

internal fun readIsNovel(state: MutableState<Boolean>): Boolean = state.value

internal fun readLastPage(state: MutableState<Boolean>): Boolean = state.value

internal fun readPage(state: MutableIntState): Int = state.intValue

internal fun writePage(state: MutableIntState, value: Int) {
    state.intValue = value
}

/*
 * Shows the current error message in a list item, with a retry button below it. The class holds
 * the screen's coroutine scope, the repository and the shared state holders, but reads only
 * errorMsg itself. A click hands every holder to loadAll, so any reload writes into the same
 * states the screen already observes.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository
import one.yymh.app.data.HomePayload
import one.yymh.app.data.WorkItem

/**
 * The caller owns these states; this class keeps references to them and never replaces them.
 */
private class ErrorRetryItem(
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val errorMsg: MutableState<String?>,
    private val rankCache: SnapshotStateMap<String, List<WorkItem>>,
    private val loading: MutableState<Boolean>,
    private val home: MutableState<HomePayload?>,
    private val rankBooks: MutableState<List<WorkItem>>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null message renders as empty text, so the retry button still appears.
            Text(errorMsg.value ?: "", color = Color(0xFF62616A))

            // These locals capture the state holders themselves, not their current values, so
            // loadAll always sees live state when the button is clicked.
            val scope = this@ErrorRetryItem.scope
            val repository = this@ErrorRetryItem.repository
            val errorMsg = this@ErrorRetryItem.errorMsg
            val rankCache = this@ErrorRetryItem.rankCache
            val loading = this@ErrorRetryItem.loading
            val home = this@ErrorRetryItem.home
            val rankBooks = this@ErrorRetryItem.rankBooks
            // loadAll takes the arguments in a different order from the constructor: rankCache and
            // loading come before errorMsg. Keep that order if either signature changes.
            TextButton(
                onClick = { loadAll(scope, repository, rankCache, loading, errorMsg, home, rankBooks) },
            ) { Text("重试") }
        }
    }
}

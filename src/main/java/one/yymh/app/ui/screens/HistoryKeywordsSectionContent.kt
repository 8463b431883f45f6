/*
 * Renders the search-history section as a lazy-list item from the stored keywords. Tapping a
 * keyword sets it as the current keyword and runs the same search path as the hot-keyword section.
 * A clear action empties the history.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.WorkItem

/** Lists past search keywords with an action that clears the stored history. */
internal class HistoryKeywordsSectionContent(
    private val focus: FocusManager,
    private val prefs: AppPreferences,
    private val history: MutableState<List<String>>,
    private val keyword: MutableState<String>,
    private val suggestions: MutableState<List<WorkItem>>,
    private val submitted: MutableState<String?>,
    private val page: MutableIntState,
    private val results: MutableState<List<WorkItem>>,
    private val loading: MutableState<Boolean>,
    private val request: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val items = history.value
        val keywordToSearch: (String) -> Unit = remember(focus, prefs) {
            { kw -> keyword.value = kw; searchScreenDoSearch(focus, prefs, keyword, suggestions, submitted, page, results, loading, request, history, kw) }
        }
        // Empties the in-memory list first, then writes that now-empty value to prefs, so the
        // stored history and the displayed list match. The lambda is remembered with only prefs as
        // its key.
        val onClearHistory = remember(prefs) {
            {
                history.value = emptyList()
                prefs.searchHistory = history.value
            }
        }
        // Passing onClearHistory gives this section a clear action that the hot-keyword section
        // does not get.
        SearchKeywordSection("搜索记录", items, keywordToSearch, onClearHistory)
    }
}

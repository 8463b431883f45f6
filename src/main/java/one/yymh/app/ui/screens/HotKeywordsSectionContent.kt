/*
 * Renders the hot-search section as a lazy-list item. It takes the titles of the current hot
 * works, and when one is tapped it writes that title into the keyword state and passes all the
 * shared search state to searchScreenDoSearch. The caller owns every state holder, and this class
 * only bridges them into the section.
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

/** Lists the titles of the hot works; tapping one fills in the keyword and searches for it. */
internal class HotKeywordsSectionContent(
    private val focus: FocusManager,
    private val prefs: AppPreferences,
    private val hotList: MutableState<List<WorkItem>>,
    private val keyword: MutableState<String>,
    private val suggestions: MutableState<List<WorkItem>>,
    private val submitted: MutableState<String?>,
    private val page: MutableIntState,
    private val results: MutableState<List<WorkItem>>,
    private val loading: MutableState<Boolean>,
    private val request: MutableIntState,
    private val history: MutableState<List<String>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val items = hotList.value.map { it.title }
        // The callback is remembered with only focus and prefs as keys. The state holders are
        // captured once, which still works because their values are read when the callback runs,
        // not when it is created.
        val keywordToSearch: (String) -> Unit = remember(focus, prefs) {
            { kw -> keyword.value = kw; searchScreenDoSearch(focus, prefs, keyword, suggestions, submitted, page, results, loading, request, history, kw) }
        }
        SearchKeywordSection("搜索热词", items, keywordToSearch)
    }
}

/*
 * Builds the category panel of the search screen as one lazy-list item. It has a header with comic
 * and novel toggle buttons, then a horizontally scrolling row of genre chips. Every piece of state
 * is a hoisted MutableState owned by the caller, so taps write straight into it. When a search is
 * needed, the same holders are passed to doSearch, which updates the keyword, suggestions, page,
 * results, loading flag, request counter and history. Switching type always resets the genre
 * before any new search runs.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.GenreItem
import one.yymh.app.data.WorkItem
import one.yymh.app.theme.YymhPalette

/**
 * This is an extension on LazyItemScope, so it can only be called from inside a lazy list's item
 * content.
 */
@Composable
internal fun LazyItemScope.SearchFilterItem(
    focusManager: FocusManager,
    prefs: AppPreferences,
    isNovel: MutableState<Boolean>,
    selectedGenre: MutableIntState,
    submitted: MutableState<String?>,
    keyword: MutableState<String>,
    suggestions: MutableState<List<WorkItem>>,
    page: MutableIntState,
    results: MutableState<List<WorkItem>>,
    loading: MutableState<Boolean>,
    request: MutableIntState,
    history: MutableState<List<String>>,
    palette: YymhPalette,
    novelGenres: List<GenreItem>,
    comicGenres: List<GenreItem>,
) {
    // 题材分类区
    Column(
        Modifier
            .fillMaxWidth()
            .padding(14.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(12.dp),
    ) {
        // SpaceBetween pushes the title to the left edge and the toggle buttons to the right edge.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("题材分类", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.Top) {
                // Each pair maps the value that isNovel takes to its label: false means comics and
                // true means novels.
                listOf(
                    false to "漫画",
                    true to "小说",
                ).forEach { (novel, label) ->
                    TextButton(onClick = {
                        if (isNovel.value != novel) {
                            // This only runs when the type actually changes, so tapping the active
                            // button does nothing.
                            isNovel.value = novel
                            // Genre ids come from one type's list. Id 0 is the "全部" entry that is
                            // added to both lists. For example, with novel genre 5 selected,
                            // switching to comics sets 0 so that "全部" is highlighted.
                            selectedGenre.intValue = 0
                            // 已经搜过就立刻按新分类重搜
                            if (submitted.value != null) {
                                // A null submitted value means nothing has been searched yet, so
                                // the toggle only changes state.
                                doSearch(
                                    focusManager, prefs, keyword, suggestions, submitted,
                                    page, results, loading, request, history,
                                )
                            }
                        }
                    }) {
                        // 顶部"漫画/小说"切换按钮的文字
                        SearchScreenTextButtonContent(label, novel, palette, isNovel)
                    }
                }
            }
        }
        // Reading isNovel.value here rebuilds the chips from the other genre list whenever the
        // type flips.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            (listOf(GenreItem(0, "全部")) + if (isNovel.value) novelGenres else comicGenres).forEach { g ->
                SearchChip(g.name, selectedGenre.intValue == g.id) {
                    // Unlike the type toggle, a chip tap always searches, even before any submit
                    // and even when the chip is already selected.
                    selectedGenre.intValue = g.id
                    // 点题材立刻重搜
                    doSearch(focusManager, prefs, keyword, suggestions, submitted, page, results, loading, request, history)
                }
            }
        }
    }
}

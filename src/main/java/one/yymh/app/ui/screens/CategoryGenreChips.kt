/*
 * Renders one filter chip per genre inside a flow row, choosing the novel or comic genre list from
 * isNovel and always putting a fixed entry with id 0 first. Tapping a chip that is not yet
 * selected stores its id in selectedTag, then passes the shared loading, error, lastPage, list and
 * page states to resetList.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import one.yymh.app.data.GenreItem
import one.yymh.app.data.WorkItem

private class CategoryGenreChips(
    private val novelGenres: List<one.yymh.app.data.GenreItem>,
    private val comicGenres: List<one.yymh.app.data.GenreItem>,
    private val isNovel: MutableState<Boolean>,
    private val selectedTag: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val lastPage: MutableState<Boolean>,
    private val list: MutableState<List<WorkItem>>,
    private val page: MutableIntState,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        listOf(GenreItem(0, "全部")).plus(if (isNovel.value) novelGenres else comicGenres).forEach { g ->
            FilterChipItem(
                text = g.name,
                selected = (selectedTag.intValue == g.id),
                onClick = {
                    if (selectedTag.intValue != g.id) {
                        selectedTag.intValue = g.id
                        resetList(loading, error, lastPage, list, page)
                    }
                },
            )
        }
    }
}

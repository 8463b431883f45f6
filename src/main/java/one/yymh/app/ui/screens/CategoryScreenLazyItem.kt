/*
 * Renders the header and filter card at the top of the category list. The card holds a navbar, a
 * comic/novel tab switch, a horizontally scrolling row of sort chips and a wrapping set of genre
 * chips. Every choice lives in a state object owned by the caller, so the selections survive
 * recomposition and this code only reads and writes them. A click that really changes a choice
 * writes the new value first and then calls resetList with the loading, error, lastPage, list and
 * page states, so every filter change takes that same path.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.GenreItem
import one.yymh.app.data.WorkItem
import one.yymh.app.theme.YymhPalette
import one.yymh.app.ui.components.WebNavbar

/**
 * Declared on LazyItemScope so the caller can place it as an item of a lazy list. The selectedSort
 * and selectedTag states hold indices into sorting and into whichever genre list is current; they
 * do not hold the entries themselves.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.CategoryScreenLazyItem(
    isNovel: MutableState<Boolean>,
    palette: YymhPalette,
    selectedTag: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    lastPage: MutableState<Boolean>,
    list: MutableState<List<WorkItem>>,
    page: MutableIntState,
    sorting: List<Pair<String, Pair<Int, Int>>>,
    selectedSort: MutableIntState,
    novelGenres: List<GenreItem>,
    comicGenres: List<GenreItem>
) {
    run {
        // The title and subtitle read isNovel.value, so a tab switch recomposes the navbar with
        // the matching text.
        WebNavbar(
            title = if (isNovel.value) "小说分类" else "漫画分类",
            subtitle = if (isNovel.value) "按题材与状态，快速找到想看的小说" else "按题材与状态，快速找到想看的漫画",
        )
    }
    run {
        // Modifier order matters here. The first padding leaves a 12 dp gap around the card, clip
        // and background then fill the rounded shape white, and the border traces the same 16 dp
        // outline. The second padding insets the content inside that border. Moving the first
        // padding after background would paint white into the gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .border(1.dp, Color(0xFFECECF1), RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            run {
                // selectableGroup marks the row as one accessibility group, so the two tabs are
                // announced as mutually exclusive choices.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectableGroup()
                        .clip(RoundedCornerShape(13.dp))
                        .background(palette.tagBg)
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    run {
                        // Each pair maps an isNovel value to its label: false is comics and true
                        // is novels. The list order puts comics on the left.
                        listOf(false to "漫画", true to "小说").forEach { (novelType, label) ->
                            run {
                                // Worked out on every composition. For example, with isNovel false
                                // the comic tab gets true and the novel tab gets false.
                                val selected = isNovel.value == novelType
                                // weight(1f) gives each tab half of the row's width, less the 4 dp
                                // spacing. The selected tab is filled with a
                                // primary-to-primaryDark gradient. The other tab is transparent,
                                // so the row's tagBg shows through.
                                Row(
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 42.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(
                                            if (selected) Brush.horizontalGradient(listOf(palette.primary, palette.primaryDark)) else SolidColor(
                                                Color.Transparent
                                            )
                                        )
                                        .selectable(
                                            selected = selected,
                                            role = Role.Tab,
                                            onClick = {
                                                if (isNovel.value != novelType) {
                                                    isNovel.value = novelType
                                                    // selectedTag must go back to 0 because it is an
                                                    // index into the genre list of the old type. Kept as
                                                    // it is, it would pick a different genre in the
                                                    // other list, or point past its end if that list is
                                                    // shorter. The guard above means tapping the already
                                                    // active tab changes nothing and skips resetList.
                                                    selectedTag.value = 0
                                                    resetList(loading, error, lastPage, list, page)
                                                }
                                            }
                                        ),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    run {
                                        // One colour is shared by the icon and the label, so they
                                        // always match. onPrimary sits over the gradient and
                                        // tagText over the plain background.
                                        val contentColor =
                                            if (selected) palette.onPrimary else palette.tagText
                                        // contentDescription is null because the Text beside the
                                        // icon already names the tab.
                                        Icon(
                                            imageVector = if (novelType) Icons.Filled.MenuBook else Icons.Filled.Collections,
                                            contentDescription = null,
                                            modifier = Modifier.size(17.dp),
                                            tint = contentColor
                                        )
                                        Text(
                                            text = label,
                                            color = contentColor,
                                            fontSize = 15.sp,
                                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            run {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    run {
                        Text(
                            text = "排序",
                            color = Color(0xFF34343D),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    run {
                        // horizontalScroll keeps the sort chips on a single line however many
                        // entries sorting has; the scroll offset is held by rememberScrollState.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            run {
                                // Only the label, sort.first, of each sorting entry is used here.
                                // The chip's index is what gets stored, so selectedSort has to
                                // stay inside sorting's indices for any chip to show as selected.
                                sorting.forEachIndexed { index: Int, sort ->
                                    FilterChipItem(
                                        text = sort.first,
                                        selected = selectedSort.value == index,
                                        onClick = {
                                            if (selectedSort.value != index) {
                                                // Only a real change of index writes the state and
                                                // resets. isNovel and selectedTag are left alone, so
                                                // the chosen type and genre persist across sort
                                                // changes.
                                                selectedSort.value = index
                                                resetList(
                                                    loading,
                                                    error,
                                                    lastPage,
                                                    list,
                                                    page
                                                )
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            run {
                HorizontalDivider(color = Color(0xFFF0F0F4))
            }
            run {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    run {
                        Text(
                            text = "题材",
                            color = Color(0xFF34343D),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    run {
                        // FlowRow wraps the genre chips onto new lines instead of scrolling, with
                        // 6 dp gaps both ways. It is the reason the function carries the
                        // ExperimentalLayoutApi opt-in.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            run {
                                // The list is picked on every composition. After a tab switch the
                                // chips show the new type's genres, with index 0 selected because
                                // the tab click reset selectedTag.
                                val genres = if (isNovel.value) novelGenres else comicGenres
                                genres.forEachIndexed { index: Int, genre ->
                                    FilterChipItem(
                                        text = genre.name,
                                        selected = selectedTag.value == index,
                                        onClick = {
                                            if (selectedTag.value != index) {
                                                // This follows the same pattern as the sort chips:
                                                // writing the new index first, then resetList.
                                                // selectedSort and isNovel are untouched, so a genre
                                                // change keeps the current sort order.
                                                selectedTag.value = index
                                                resetList(
                                                    loading,
                                                    error,
                                                    lastPage,
                                                    list,
                                                    page
                                                )
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

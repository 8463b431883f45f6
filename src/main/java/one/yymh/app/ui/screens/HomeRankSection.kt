/*
 * Draws the home page ranking block: a header whose "more" action opens the full toplist, a
 * four-segment pill selector, and a three-column grid of the books in the chosen ranking. The
 * selected key, the per-key cache and the displayed list are all state objects passed in from
 * outside, so a tap here changes state the caller also holds and recomposes every reader.
 * Switching segments either shows the cached list straight away or launches loadHomeRank on the
 * supplied scope, handing it the same cache and state.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.data.WorkItem
import one.yymh.app.theme.YymhPalette
import one.yymh.app.ui.components.SectionHeaderBar

/**
 * 「排行榜」分区。
 *
 * 排版:标题 → 分段切换(4 个排行维度) → 3 列网格
 */
class HomeRankSection(
    private val onOpenToplist: () -> Unit,
    private val onOpenBook: (Int) -> Unit,
    private val palette: YymhPalette,
    // 共享变量/协程
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val activeRank: MutableState<String>,
    private val rankCache: SnapshotStateMap<String, List<WorkItem>>,
    private val rankBooks: MutableState<List<WorkItem>>,
) {
    /** 渲染排行榜区块并绑定点击事件 */
    @Composable
    operator fun invoke(_scope: LazyItemScope) {
        // The Spacer sits outside the Column, so this 8dp gap is not covered by the panel's white
        // background.
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .background(Color.White)
                .padding(bottom = 14.dp),
        ) {
            // ── 标题行 ──
            SectionHeaderBar("排行榜", onAction = onOpenToplist)

            // ── 分段选控件 ──
            val segs = listOf(
                "sales" to "畅销榜",
                "favorites" to "新收藏",
                "finished" to "新完结",
                "serialized" to "新连载"
            )
            // widthIn caps the bar at 286dp and each segment takes weight 1f, so at full width
            // each segment is 286 / 4 = 71.5dp. Clipping comes before the background and border,
            // so the highlighted segment's fill stays inside the rounded ends.
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally).widthIn(max = 286.dp)
                    .padding(vertical = 4.dp).clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .border(1.dp, Color(0xFFEEEEEE), RoundedCornerShape(50)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The order of segs sets the left-to-right order, and the first element of each
                // pair is the key used for both activeRank and rankCache.
                for ((key, label) in segs) {
                    // This is re-evaluated on every recomposition, so only the value in activeRank
                    // decides the highlight. A key that is not in segs highlights no segment.
                    val active = key == activeRank.value
                    Box(
                        modifier = Modifier.weight(1f)
                            .heightIn(min = 32.dp)
                            .background(if (active) palette.primary else Color.Transparent)
                            .clickable {
                                // The key is set before any data is ready, so the highlight moves
                                // at once while the grid keeps showing the previous list until it
                                // is replaced.
                                activeRank.value = key
                                // 已缓存则直接显示,否则异步加载
                                val cached = rankCache[key]
                                // A cached empty list is still non-null, so it is shown as it is
                                // and no reload starts.
                                if (cached != null) {
                                    rankBooks.value = cached
                                } else {
                                    // Nothing here tracks loads already in flight. Tapping the
                                    // same uncached segment again before its entry reaches
                                    // rankCache launches another call.
                                    scope.launch { loadHomeRank(repo, key, rankCache, activeRank, rankBooks) }
                                }
                            }
                            .padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Active and inactive segments swap primary and onPrimary between fill and
                        // text.
                        Text(
                            label,
                            fontSize = 12.sp,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                            color = if (active) palette.onPrimary else palette.primary
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // ── 排行榜网格 ──
            if (rankBooks.value.isEmpty()) {
                // This appears whenever the current list is empty, whichever segment is selected.
                Text("暂无榜单作品", fontSize = 12.sp, color = Color(0xFF888888),
                    modifier = Modifier.padding(16.dp))
            } else {
                // Taps in the grid are passed to onOpenBook.
                ThreeColGrid(rankBooks.value, true,
                    true, onOpenBook)
            }
        }
    }
}

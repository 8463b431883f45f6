/*
 * Shows one small gray status line for the recommendation section. The message is picked from the
 * current value of the shared result state, so the text updates whenever that state changes.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.ApiResult
import one.yymh.app.data.WorkItem

internal class RecommendationStatusText(
    private val novelRelated: MutableState<ApiResult<List<WorkItem>>?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        val result = novelRelated.value
        Text(
            text = when (result) {
                null -> "正在加载推荐…"
                is ApiResult.Err -> "推荐加载失败"
                else -> "暂无同题材推荐"
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(0xFF696975),
            fontSize = 13.sp,
        )
    }
}

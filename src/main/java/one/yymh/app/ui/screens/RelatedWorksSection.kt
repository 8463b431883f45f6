/*
 * Renders a titled card of related works for one key, taken from a shared result map that may
 * still be loading. Works are read only when related holds ApiResult.Ok with non-null data that
 * contains key. In every other case the list is empty and a status line is shown instead. Each
 * work row forwards its id to onOpenRelated.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.ApiResult
import one.yymh.app.data.WorkItem
import one.yymh.app.ui.components.GuessRowCard

/** Card listing the related works stored under [key], or a status line when there are none. */
@Composable
internal fun LazyItemScope.RelatedWorksSection(
    key: String,
    related: MutableState<ApiResult<Map<String, List<WorkItem>>?>?>,
    label: String,
    onOpenRelated: (Int) -> Unit,
) {
    // Any miss collapses to an empty list, so the else branch below handles all of them: a non-Ok
    // result, null data, or a missing key.
    val list = (related.value as? ApiResult.Ok)?.data?.get(key) ?: emptyList()
    // The second padding comes after background, so it adds 8dp of vertical space inside the white
    // card rather than outside it.
    val columnModifier = Modifier.Companion
        .fillMaxWidth()
        .padding(14.dp, 6.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(Color.White)
        .padding(0.dp, 8.dp)
    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            Modifier.Companion.padding(12.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.Companion.Bold,
        )
        if (list.isNotEmpty()) {
            for (w in list) {
                GuessRowCard(w, onClick = { onOpenRelated(w.id) })
            }
        } else {
            val relatedResult = related.value
            // The null check comes first and means still loading; Err means a failure; anything
            // else, such as an Ok whose map lacks key, falls to the no-recommendations text.
            val statusText = if (relatedResult == null) {
                "加载中…"
            } else if (relatedResult is ApiResult.Err) {
                "推荐加载失败"
            } else {
                "暂无相关推荐"
            }
            Text(
                statusText,
                Modifier.Companion.padding(12.dp, 6.dp),
                color = Color(0xFF77777F),
                fontSize = 12.sp,
            )
        }
    }
}

/*
 * Renders the header row of a recommendation section in a lazy list: a bold title on the left and
 * a text button on the right, pushed apart by SpaceBetween. Pressing the button raises a shared
 * integer counter that other code can watch to ask for a new batch. Both the counter and the
 * result state are shared MutableState objects, so this row reads and writes them without owning
 * them.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import one.yymh.app.data.ApiResult
import one.yymh.app.data.WorkItem

internal class RecommendationHeaderItem(
    private val recommendationRequest: MutableIntState,
    private val novelRelated: MutableState<ApiResult<List<WorkItem>>?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("同题材推荐", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            // Enabled only once novelRelated holds a result, whether Ok or Err. Raising the
            // counter, for example from 3 to 4, acts as a change signal; its value is never read
            // here beyond that.
            TextButton(
                onClick = {
                    recommendationRequest.intValue = recommendationRequest.intValue + 1
                },
                enabled = novelRelated.value != null,
                content = { Text("换一批") },
            )
        }
    }
}

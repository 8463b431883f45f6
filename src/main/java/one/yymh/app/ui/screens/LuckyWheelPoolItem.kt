/*
 * Renders one lucky-draw pool as a card with the pool name, a round wheel, a row of three stats
 * and an optional error line. The spin and draw behaviour is handed to LuckyWheelBoxContent. All
 * draw state (spinning flag, active and consumed pool, result, request counter, error) lives in
 * holders owned by the caller and is passed straight through. Changes made inside the wheel are
 * therefore seen by the caller and by this card. The card itself only reads drawn, pool.eligible,
 * data.userScore and error.
 */
package one.yymh.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import one.yymh.app.data.AppRepository
import one.yymh.app.data.LuckyDrawResult
import one.yymh.app.data.LuckyInfoData
import one.yymh.app.data.LuckyPoolState

/**
 * As an extension on LazyItemScope, this can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.LuckyWheelPoolListItem(
    pool: LuckyPoolState,
    gold: Color,
    red: Color,
    drawn: Boolean,
    spinning: MutableState<Boolean>,
    activePool: MutableState<String>,
    error: MutableState<String?>,
    consumedPool: MutableState<String?>,
    result: MutableState<LuckyDrawResult?>,
    data: LuckyInfoData,
    request: MutableIntState,
    rotation: Animatable<Float, AnimationVector1D>,
    isLoggedIn: Boolean,
    onRequireLogin: () -> Unit,
    onOpenPay: () -> Unit,
    scope: CoroutineScope,
    repo: AppRepository,
    sweep: Float,
    labels: List<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFFBA2637), Color(0xFF74162D))))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(pool.name, color = gold, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        // The width is capped at 280dp and aspectRatio(1f) makes the box square, so the circle
        // clip yields a disc. The 9dp padding leaves a gold ring around the wheel. For example, a
        // 300dp-wide column is capped to 280dp, leaving 262dp inside.
        BoxWithConstraints(
            Modifier
                .widthIn(max = 280.dp)
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(CircleShape)
                .background(gold)
                .padding(9.dp),
            contentAlignment = Alignment.Center
        ) {
            // The arguments are positional and follow LuckyWheelBoxContent's own parameter order.
            with(
                LuckyWheelBoxContent(
                    rotation, labels, sweep, red, drawn, spinning, scope, repo, activePool, pool, result,
                    error, isLoggedIn, consumedPool, request, onRequireLogin, onOpenPay,
                )
            ) { Content() }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // The first column shows one remaining draw only when the pool is eligible and not yet
            // drawn, so eligible=true with drawn=true shows zero. The second column shows the
            // user's score. The third column always shows the fixed free-cost text.
            listOf(
                (if (pool.eligible && !drawn) "1 次" else "0 次") to "本池剩余",
                data.userScore.toString() to "我的书币",
                "免费" to "单次消耗"
            ).forEach { (number, label) -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) { Text(number, color = gold, fontWeight = FontWeight.Bold); Text(label, color = Color.White, fontSize = 11.sp) } }
        }
        // This line appears only while error holds a message, including one set by the wheel
        // content through the same holder.
        error.value?.let { Text(it, color = red, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
    }
}

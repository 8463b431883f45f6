/*
 * Draws the lucky-wheel card for one lazy-list item: a status line chosen from login, draw and
 * eligibility state, and two buttons that pick the active pool. The shared activePool, spinning
 * and rotation state connect these buttons to the wheel animation.
 */
package one.yymh.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.LuckyInfoData
import one.yymh.app.data.LuckyPoolState

@Composable fun LazyItemScope.LuckyWheelItem(isLoggedIn: Boolean, drawn: Boolean, pool: LuckyPoolState, data: LuckyInfoData, red: Color, scope: CoroutineScope, rotation: Animatable<Float, AnimationVector1D>, activePool: MutableState<String>, spinning: MutableState<Boolean>) {
    FeatureCard {
        // Conditions are checked in order, so a logged-out user always sees the login prompt even
        // if drawn or eligible, and the minimum-amount hint appears only when none of the others
        // apply.
        Text(
            if (!isLoggedIn) "登录后可参与，当日充值免费抽奖" else if (drawn) "本池今日抽奖次数已用完" else if (pool.eligible) "已解锁本池抽奖资格" else "当日充值满 ${data.minAmount} 元的对应套餐即可解锁",
            color = red, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each pair is a pool key and its button label; the key is what activePool stores and
            // what selected compares against.
            listOf("coin" to "书币池 · 充书币", "vip" to "会员池 · 充 VIP").forEach { (key, label) ->
                val selected = activePool.value == key
                OutlinedButton(
                    // Switching pools resets the wheel to its start position
                    onClick = { activePool.value = key; scope.launch { rotation.snapTo(0f) } },
                    enabled = !spinning.value,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = if (selected) Color(0xFFFFE9CC) else Color.White),
                ) { Text(label, color = red, fontSize = 12.sp) }
            }
        }
    }
}

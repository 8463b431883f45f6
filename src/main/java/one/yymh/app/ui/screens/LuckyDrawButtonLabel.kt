/*
 * Picks the draw button's bold label from the spin, daily-draw, login and pool-eligibility states.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import one.yymh.app.data.LuckyPoolState

@Composable
internal fun RowScope.LuckyDrawButtonLabel(
    drawn: Boolean,
    isLoggedIn: Boolean,
    pool: LuckyPoolState,
    spinningState: MutableState<Boolean>,
) {
    Text(
        text = when {
            // The branch order sets priority, so an active spin outranks every other state.
            spinningState.value -> "抽奖中"
            drawn -> "今日已抽"
            !isLoggedIn -> "登录参与"
            !pool.eligible -> "去充值"
            else -> "立即抽奖"
        },
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

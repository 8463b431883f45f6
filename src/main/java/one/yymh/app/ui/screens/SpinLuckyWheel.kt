/*
 * Runs one lucky draw through the repository and animates the wheel to the returned prize. On an
 * error it stores the message and ends the spin. On success it records the pool as used and picks
 * the prize slot. It then awaits the rotation animation, and only after the animation finishes
 * does it publish the result, clear the spinning flag and bump the request counter.
 */
package one.yymh.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.LuckyDrawResult
import one.yymh.app.data.LuckyPoolState

internal suspend fun spinLuckyWheel(
    repo: AppRepository,
    selectedPool: String,
    pool: LuckyPoolState,
    sweep: Float,
    rotation: Animatable<Float, AnimationVector1D>,
    errorState: MutableState<String?>,
    spinningState: MutableState<Boolean>,
    consumedPoolState: MutableState<String?>,
    resultState: MutableState<LuckyDrawResult?>,
    requestState: MutableIntState,
) {
    when (val result = repo.drawLucky(selectedPool)) {
        is ApiResult.Err -> {
            errorState.value = result.message
            spinningState.value = false
        }

        is ApiResult.Ok -> {
            consumedPoolState.value = selectedPool
            val preview = result.data
            // Match the prize by label first, then fall back to the amount range.
            val targetIndex = if (preview.won) {
                pool.prizes.indexOfFirst { prize -> prize.label == preview.label }
                    .takeIf { index -> index >= 0 }
                    ?: pool.prizes.indexOfFirst { prize -> preview.amount in prize.min..prize.max }
            } else {
                -1
            }
            // With sweep 60 and index 1, the angle is (360 - 120) % 360 = 240.
            val targetAngle = (360f - (targetIndex + 1) * sweep) % 360f
            // Spin four full turns past the current angle before landing on the target.
            val finalRotation = rotation.value - rotation.value % 360f + 360f * 4 + targetAngle
            rotation.animateTo(
                targetValue = finalRotation,
                animationSpec = tween(durationMillis = 2100, easing = FastOutSlowInEasing),
            )
            // This runs only after animateTo returns, so the prize appears once the wheel stops.
            resultState.value = preview
            spinningState.value = false
            requestState.intValue++
        }
    }
}

/*
 * Draws a spinning prize wheel and the round spin button at its centre, inside a
 * BoxWithConstraints. The class holds the wheel's rotation animation, its labels and the shared
 * mutable state. Content lays out three things: a rotated, circle-clipped wheel with alternating
 * slices and labels, a fixed pointer above it, and the button. A click checks login first and pool
 * eligibility second; only then does it mark the wheel as spinning, clear the error and launch
 * spinLuckyWheel. spinLuckyWheel receives the same state holders so it can update them.
 */
package one.yymh.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.data.LuckyDrawResult
import one.yymh.app.data.LuckyPoolState

internal class LuckyWheelBoxContent(
    private val rotation: Animatable<Float, AnimationVector1D>,
    private val labels: List<String>,
    private val sweep: Float,
    private val red: Color,
    private val drawn: Boolean,
    private val spinning: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val activePool: MutableState<String>,
    private val pool: LuckyPoolState,
    private val result: MutableState<LuckyDrawResult?>,
    private val error: MutableState<String?>,
    private val isLoggedIn: Boolean,
    private val consumedPool: MutableState<String?>,
    private val request: MutableIntState,
    private val onRequireLogin: () -> Unit,
    private val onOpenPay: () -> Unit,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Labels sit 29% of the available width from the centre; for example, a maxWidth of 300.dp
        // puts them 87.dp out.
        val radius = maxWidth * 0.29f

        // The canvas and the labels share this rotated box, so slices and text turn together by
        // rotation.value; the circular clip hides the square corners.
        Box(modifier = Modifier.fillMaxSize().rotate(rotation.value).clip(CircleShape), contentAlignment = Alignment.TopStart) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Each slice is centred on its label's angle: it starts at -90 degrees (the top)
                // minus half a sweep. With sweep 45, slice 0 spans -112.5 to -67.5 degrees, and
                // even and odd slices alternate colours.
                labels.indices.forEach { index ->
                    drawArc(
                        color = if (index % 2 == 0) Color(0xFFFFF0C7) else Color(0xFFFFCD8C),
                        startAngle = -90f + index * sweep - sweep / 2,
                        sweepAngle = sweep,
                        useCenter = true,
                    )
                }
            }
            // Labels use the same angle without the half-sweep shift, so each one lands in the
            // middle of its slice, offset from the centre by cos and sin of that angle times the
            // radius.
            labels.forEachIndexed { index, label ->
                val a = Math.toRadians((-90f + index * sweep).toDouble())
                // The radius is taken as a plain number, scaled, then turned back into dp; the
                // width cap and two-line ellipsis keep long labels inside their slice.
                Text(label, modifier = Modifier.align(Alignment.Center).offset(x = (cos(a).toFloat() * radius.value).dp, y = (sin(a).toFloat() * radius.value).dp).widthIn(max = 67.dp), fontSize = 10.sp, fontWeight = FontWeight.Bold, color = red, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 12.sp)
            }
        }

        // The pointer is drawn outside the rotated box, so it stays fixed at the top and marks the
        // slice under -90 degrees.
        Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = red, modifier = Modifier.align(Alignment.TopCenter).offset(y = (-12).dp).size(46.dp))

        Button(
            onClick = {
                if (!isLoggedIn) {
                    // A user who is not logged in is only asked to log in; pool eligibility is
                    // checked only after login.
                    onRequireLogin()
                    return@Button
                }
                if (!pool.eligible) {
                    // An ineligible pool opens payment instead of starting a draw.
                    onOpenPay()
                    return@Button
                }
                val txId = activePool.value
                spinning.value = true
                error.value = null
                scope.launch {
                    // txId is read before the launch, so the draw uses the pool active at click
                    // time. spinning is set true first, which disables the button at once and
                    // blocks a second click during the draw.
                    spinLuckyWheel(repo, txId, pool, sweep, rotation, error, spinning, consumedPool, result, request)
                }
            },
            modifier = Modifier.size(86.dp),
            shape = CircleShape,
            enabled = !spinning.value && !drawn,
            colors = ButtonDefaults.buttonColors(containerColor = red, contentColor = Color.White, disabledContainerColor = Color(0xFF833347), disabledContentColor = Color.White),
            contentPadding = PaddingValues(2.dp),
        ) {
            // The button's label is chosen from the same drawn, login, pool and spinning states
            // that gate the click.
            LuckyDrawButtonLabel(drawn, isLoggedIn, pool, spinning)
        }
    }
}

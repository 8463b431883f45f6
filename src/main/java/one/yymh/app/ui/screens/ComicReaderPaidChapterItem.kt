/*
 * Draws the locked-chapter card shown in place of a paid chapter, with the price, the reader's
 * balance and the payload's freeReason, a buy button, a recharge button and any error text. The
 * caller owns all mutable state: buying, loading and errorMsg are read here to gate the buy button
 * and show errors. The purchase runs in the caller's scope and reports back through reload,
 * errorMsg and buying.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import one.yymh.app.data.ComicChapterPayload
import one.yymh.app.theme.YymhPalette

/** Body of the paid-chapter LazyColumn `item { }`. */
internal class ComicReaderPaidChapterItem(
    private val payload: ComicChapterPayload,
    private val buying: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val reload: MutableIntState,
    private val palette: YymhPalette,
    private val onOpenRecharge: () -> Unit,
    private val errorMsg: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Called from a LazyColumn item block, which passes in its LazyItemScope. Every value shown
     * comes from constructor arguments, so the card recomposes when the shared states change.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: LazyItemScope) {
        // Padding is applied both before and after clip and background. The first 20dp is an outer
        // margin around the rounded card, and the second is inner spacing inside the colored area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF1F2430))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color(0xFFFBBF24),
            )
            Text(
                "付费章节 · 需 ${payload.price} 书币",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "当前余额：${payload.userScore} 书币 · ${payload.freeReason}",
                color = Color(0xFFD1D5DB),
                fontSize = 13.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only when neither a purchase nor a load is in progress; for example,
                // loading true with buying false still leaves it disabled. Setting buying to true
                // before the launch disables the button on the next recomposition, before the
                // coroutine has started, so later taps are refused.
                Button(
                    onClick = {
                        buying.value = true
                        scope.launch {
                            // The purchase receives the shared states so it can report its
                            // outcome. Nothing in this class sets buying back to false.
                            comicReaderPurchaseChapter(
                                repository,
                                payload,
                                reload,
                                errorMsg,
                                buying,
                            )
                        }
                    },
                    enabled = !buying.value && !loading.value,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.primary,
                    ),
                ) {
                    // Button's content lambda has a RowScope, so the label's icon, spacer and text
                    // are laid out in one row.
                    ComicReaderBuyLabel(palette)()
                }
                // Stays enabled during a purchase or load; it only calls onOpenRecharge.
                OutlinedButton(
                    onClick = onOpenRecharge,
                ) {
                    Text("去充值")
                }
            }
            // Shown only while errorMsg is non-null, and this card never clears it.
            errorMsg.value?.let { msg ->
                Text(msg, color = Color(0xFFFFB4AB), fontSize = 12.sp)
            }
        }
    }
}

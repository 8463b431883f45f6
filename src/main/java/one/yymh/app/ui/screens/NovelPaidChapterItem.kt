/*
 * Shows a rounded card that asks the reader to buy a locked novel chapter, with its price, the
 * user's balance and the payload's free reason. The buy button launches NovelChapterUnlock on the
 * caller's scope. It hands that call the repository, the preferences and the caller-owned states
 * for loading, payload, chapters and reader cover, so whichever screen owns those states sees any
 * change. The recharge button only calls onOpenRecharge.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.ChapterItem
import one.yymh.app.data.NovelChapterPayload
import one.yymh.app.theme.YymhPalette

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item. All state it
 * touches comes in as parameters.
 */
@Composable
internal fun LazyItemScope.NovelPaidChapterItem(
    palette: YymhPalette,
    payload: NovelChapterPayload,
    scope: CoroutineScope,
    repository: AppRepository,
    preferences: AppPreferences,
    onOpenRecharge: () -> Unit,
    loading: MutableState<Boolean>,
    payloadState: MutableState<NovelChapterPayload?>,
    chapters: MutableState<List<ChapterItem>>,
    readerCover: MutableState<String?>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.tagBg)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The price is printed exactly as the payload holds it, with no formatting.
        Text(text = "付费章节 · 需 ${payload.price} 书币", color = palette.tagText, fontWeight = FontWeight.Bold)
        // This fixed gray does not come from the palette, so it does not follow theme changes.
        Text(
            text = "余额：${payload.userScore} 书币 · ${payload.freeReason}",
            color = Color(0xFF4B5563),
            fontSize = 12.sp
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = {
                    scope.launch {
                        NovelChapterUnlock(
                            repository,
                            payload,
                            scope,
                            preferences,
                            loading,
                            payloadState,
                            chapters,
                            readerCover
                        ).unlock()
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.primary
                )
            ) {
                UnlockButtonLabel(palette)
            }
            // Where recharge leads is left entirely to the caller.
            OutlinedButton(onClick = onOpenRecharge) {
                Text(text = "充值", color = palette.text)
            }
        }
    }
}

/*
 * Renders a full-width bottom row with three text buttons: previous chapter, catalog and next
 * chapter. The chapter buttons take their targets from the payload's prevId and nextId. An id
 * above zero counts as an existing neighbour and is passed to onNavigateChapter. Otherwise the
 * button is disabled and its label is dimmed. The catalog button only writes true into the shared
 * showCatalog state, and whoever holds that state reacts to the change.
 */
package one.yymh.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import one.yymh.app.data.NovelChapterPayload

/**
 * Bottom bar shown below the reader. Renders previous/catalog/next button row.
 */
@Composable
internal fun AnimatedVisibilityScope.ChapterNavigationBar(
    payload: NovelChapterPayload,
    onNavigateChapter: (Int) -> Unit,
    showCatalog: MutableState<Boolean>,
) {
    // The background comes before navigationBarsPadding, so the colour also fills the system
    // navigation bar inset while the buttons sit above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xE61A1C24))
            .navigationBarsPadding()
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick repeats the prevId > 0 test, so a zero or negative id never reaches
        // onNavigateChapter.
        TextButton(
            onClick = { if (payload.prevId > 0) onNavigateChapter(payload.prevId) },
            enabled = payload.prevId > 0,
        ) {
            // The label colour follows the same test as enabled, so the label looks inactive
            // exactly when the button is.
            Text(
                "上一章",
                color = if (payload.prevId > 0) Color(0xFFE8EAED) else Color(0xFF6F7782),
            )
        }

        // This button is always enabled and only ever sets showCatalog to true.
        TextButton(
            onClick = { showCatalog.value = true },
        ) {
            Text("目录", color = Color(0xFF9AA0A6))
        }

        // This mirrors the previous-chapter button, using nextId.
        TextButton(
            onClick = { if (payload.nextId > 0) onNavigateChapter(payload.nextId) },
            enabled = payload.nextId > 0,
        ) {
            Text(
                "下一章",
                color = if (payload.nextId > 0) Color(0xFFE8EAED) else Color(0xFF6F7782),
            )
        }
    }
}

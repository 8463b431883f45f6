/*
 * Renders a rounded white card inside a lazy list item. The card has an optional row for the
 * latest chapter, then a row that opens the chapter list. The latest-chapter row appears only when
 * detail.lastChapter is non-null. Tapping it calls onRequireLogin or passes the chapter id to
 * onReadChapter, depending on isLoggedIn. The list row does not navigate itself: it sets the
 * shared showChapterList state to true, and whoever holds that state shows the list.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import one.yymh.app.data.WorkDetail

/** Card with the latest chapter and the entry that opens the chapter list. */
@Composable
internal fun LazyItemScope.WorkDetailChapterItem(
    detail: WorkDetail,
    isNovel: Boolean,
    showChapterList: MutableState<Boolean>,
    isLoggedIn: Boolean,
    onRequireLogin: () -> Unit,
    onReadChapter: (Int) -> Unit,
) {
    // Padding comes before clip and background, so the 14dp/10dp outer margin stays transparent
    // and only the inner area is rounded and white.
    val columnModifier = Modifier.Companion
        .fillMaxWidth()
        .padding(14.dp, 10.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(Color.White)
    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Held in a local val so the smart cast to non-null still holds inside the onClick lambda,
        // which runs later.
        val lastChapter = detail.lastChapter
        if (lastChapter != null) {
            DetailLinkRow(
                Icons.Filled.AccessTime,
                "最新",
                lastChapter.title,
                detail.updateDate,
                onClick = {
                    // Reading requires login
                    if (!isLoggedIn) {
                        onRequireLogin()
                    } else {
                        onReadChapter(lastChapter.id)
                    }
                },
            )
            // The divider is drawn only together with the latest-chapter row, so no stray line
            // appears above the list row when there is no latest chapter.
            HorizontalDivider(
                modifier = Modifier.Companion.padding(12.dp, 0.dp),
                color = Color(0xFFF1F1F3),
            )
        }
        // The count comes from detail.chapters.size, and the unit word is chosen by isNovel; for
        // example, 12 chapters with isNovel true gives "共 12 章".
        val chapterCountText = "共 " + detail.chapters.size + " " + (if (isNovel) "章" else "话")
        // This only sets the flag to true; resetting it is left to the code that reads
        // showChapterList.
        DetailLinkRow(
            Icons.AutoMirrored.Filled.List,
            "目录",
            chapterCountText,
            onClick = { showChapterList.value = true },
        )
    }
}

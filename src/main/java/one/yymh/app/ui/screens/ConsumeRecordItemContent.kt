/*
 * Draws one consumption-record row of a lazy list for the item at the given index: a cover image
 * or coin icon, the title and chapter title, a line with the kind and time, and the coin amount.
 * Tapping the row calls onOpenChapter through a remembered ConsumeRecordOpenAction, but
 * only when the record has a chapter id above zero. The palette supplies the cover placeholder
 * background and the accent colour for the icon and the amount.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import one.yymh.app.data.ConsumeRecordItem
import one.yymh.app.theme.YymhPalette
import one.yymh.app.ui.components.CoverBadges

internal class ConsumeRecordItemContent(
    private val items: List<ConsumeRecordItem>,
    private val onOpenChapter: (Int, Int) -> Unit,
    private val palette: YymhPalette,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A record whose capterId is 0 or below leaves the row unclickable, so openChapter never
        // fires for it.
        val canOpenChapter = item.capterId > 0
        // Keyed on both onOpenChapter and item, so the action is rebuilt when either changes and
        // is reused across recompositions otherwise.
        val openChapter = remember(onOpenChapter, item) { ConsumeRecordOpenAction(onOpenChapter, item) }
        // The clip comes before background and border so the white fill follows the rounded shape.
        // The padding comes last so the click area covers the whole card.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .border(1.dp, Color(0xFFEEEEF2), RoundedCornerShape(16.dp))
                .clickable(enabled = canOpenChapter, onClick = openChapter)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 51 by 68 dp cover slot; the clip keeps the cropped image inside the 8 dp
            // corners.
            Box(
                modifier = Modifier
                    .size(width = 51.dp, height = 68.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(palette.tagBg),
                contentAlignment = Alignment.Center,
            ) {
                // A blank image string shows the coin icon instead of starting a load.
                if (item.contentImage.isNotBlank()) {
                    AsyncImage(
                        model = item.contentImage,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Badges overlay the cover only for type 1 records; other types show the bare
                    // image.
                    if (item.type == 1) {
                        CoverBadges(item.comicStatus, item.isFeaturedComic)
                    }
                } else {
                    Icon(
                        imageVector = Icons.Filled.MonetizationOn,
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                        tint = palette.tagText,
                    )
                }
            }
            // weight(1f) gives the text column the space left between the cover and the amount, so
            // long titles are cut with an ellipsis instead of pushing the amount aside.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    item.contentTitle,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    item.capterTitle,
                    color = Color(0xFF4E4E59),
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Joins the kind label with the part of showtime after its first space. With
                // showtime "a b", the line reads label · b. A showtime with no space gives an
                // empty part, which the filter drops, leaving only the label.
                Text(
                    listOf(if (item.type == 2) "小说" else "漫画", item.showtime.substringAfter(' ', ""))
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    color = Color(0xFF696975),
                    fontSize = 11.sp,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                // Positive scores get a leading minus sign to show a deduction, so 30 shows as
                // "−30". Zero and negative scores print as they are, so -5 stays "-5".
                Text(
                    if (item.score > 0) "−${item.score}" else item.score.toString(),
                    color = palette.tagText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Fixed unit caption under the amount, right-aligned with it by the column's End
                // alignment.
                Text("书币", color = Color(0xFF696975), fontSize = 11.sp)
            }
        }
    }
}

/*
 * Draws one row of a reader's chapter catalog inside a lazy list: a leading thumbnail or number
 * badge, a title column with an optional update time, and an optional trailing pill label. The row
 * whose id equals chapterId is treated as selected, which changes its background, title color and
 * label, and tapping any row passes its chapter id to onSelect. The comic flag chooses between a
 * cover image and a numbered badge, while showDetails turns on the update time and the pricing
 * labels.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import one.yymh.app.data.ChapterItem
import one.yymh.app.theme.YymhPalette

@Composable
internal fun LazyItemScope.ReaderCatalogItem(
  items: List<ChapterItem>,
  index: Int,
  chapterId: Int,
  palette: YymhPalette,
  onSelect: (Int) -> Unit,
  comic: Boolean,
  showDetails: Boolean,
  freeWork: Boolean,
) {
  // index must lie within items, or this lookup throws.
  val item = items[index]
  val selected = item.id == chapterId
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(9.dp),
    modifier =
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(if (selected) palette.tagBg else Color(0xFFF6F7FA))
        .clickable(onClick = SelectChapterAction(onSelect, item))
        .padding(horizontal = 9.dp, vertical = 7.dp),
  ) {
    // Comic rows get a taller 46×55dp box to fit a cover, while other rows get a 34dp square
    // badge.
    Box(
      modifier =
        Modifier
          .size(
            width = if (comic) 46.dp else 34.dp,
            height = if (comic) 55.dp else 34.dp,
          )
          .clip(RoundedCornerShape(8.dp))
          .background(palette.tagBg),
      contentAlignment = Alignment.Center,
    ) {
      if (comic) {
        val fallback = painterResource(android.R.drawable.ic_menu_gallery)
        AsyncImage(
          model = item.previewImage.takeIf(String::isNotBlank),
          contentDescription = null,
          error = fallback,
          fallback = fallback,
          contentScale = ContentScale.Crop,
          modifier = Modifier.fillMaxSize(),
        )
      } else {
        Text(
          text = item.sort.takeIf { it > 0 }?.toString() ?: "章",
          color = palette.tagText,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }
    // weight(1f) gives the text column all remaining width, which pushes the label to the row's
    // end.
    Column(modifier = Modifier.weight(1f)) {
      Text(
        item.title,
        color = if (selected) palette.tagText else Color(0xFF24242B),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      if (showDetails && item.updateTime.isNotBlank()) {
        Text(
          item.updateTime,
          color = Color(0xFF686873),
          fontSize = 10.sp,
        )
      }
    }
    val label =
      when {
        selected -> if (showDetails) "上次阅读" else "当前"
        !showDetails -> null
        freeWork || !item.isVip || item.score <= 0 -> "免费"
        item.buy -> "已解锁"
        else -> "${item.score} 币"
      }
    if (label != null) {
      Text(
        label,
        color = palette.tagText,
        fontSize = 11.sp,
        modifier =
          Modifier
            .clip(CircleShape)
            .background(Color.White)
            .padding(horizontal = 7.dp, vertical = 4.dp),
      )
    }
  }
}

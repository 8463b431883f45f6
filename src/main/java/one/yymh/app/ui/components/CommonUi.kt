/*
 * Shared Jetpack Compose pieces that the app's screens build from: a timed message dismisser,
 * count formatting, section headers, comic cover cards, a top bar and a four-tab bottom bar. A
 * `WorkItem` goes into `ComicCoverGridCard` or `GuessRowCard`. These lay `CoverBadges` over the
 * cover image and show favourite and view totals through `WorkStat`, which formats them with
 * `formatCount`. Theme colours come from `LocalYymhPalette`, so these composables must run under a
 * provider of that local. Each composable holds no state of its own: selection, rank, expansion
 * and callbacks all come from the caller.
 */
package one.yymh.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import one.yymh.app.R
import one.yymh.app.data.WorkItem
import one.yymh.app.theme.LocalYymhPalette

/**
 * Draws nothing and only runs a side effect. Each new `message` value restarts the effect, which
 * cancels any pending wait, so the latest message always gets the full three seconds before
 * `onDismiss` fires.
 */
@Composable
fun AutoDismissMessage(message: String?, onDismiss: () -> Unit) {
    // `rememberUpdatedState` makes the call after the delay use the newest `onDismiss` passed in,
    // not the lambda captured when the effect started, and a new lambda does not restart the
    // timer.
    val latestOnDismiss by rememberUpdatedState(onDismiss)
    LaunchedEffect(message) {
        // A null message still restarts the effect, which cancels the old timer, but nothing is
        // scheduled.
        if (message != null) {
            delay(3_000)
            latestOnDismiss()
        }
    }
}

// Values that would round up to 10000.0万 are shown in 亿 instead.
fun formatCount(value: Int): String = when {
    // Negative inputs are clamped, so -5 shows as "0", while 9_999 shows as "9999".
    value < 10_000 -> value.coerceAtLeast(0).toString()
    // 99_999_499 / 10000 is 9999.9499, which formats as "9999.9万". 99_999_500 gives 0.999995 here,
    // which formats as "1.0亿". Middle values such as 12_345 become "1.2万".
    value >= 99_999_500 -> String.format("%.1f亿", value / 100_000_000.0)
    else -> String.format("%.1f万", value / 10_000.0)
}

@Composable
fun WorkStat(count: Int, isFavorite: Boolean, iconSize: Int = 13, textSize: Int = 11) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Icon(
            if (isFavorite) Icons.Filled.Star else Icons.Filled.RemoveRedEye,
            if (isFavorite) "收藏" else "阅读",
            Modifier.size(iconSize.dp),
            tint = Color(0xFFEBB54A),
        )
        Text(formatCount(count), color = Color(0xFF8F9097), fontSize = textSize.sp, maxLines = 1)
    }
}

@Composable
fun SectionHeaderBar(title: String, actionText: String = "更多 ›", onAction: (() -> Unit)? = null) {
    val palette = LocalYymhPalette.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(4.dp).height(16.dp).clip(RoundedCornerShape(2.dp)).background(palette.primary))
            Spacer(Modifier.width(8.dp))
            Text(title, color = Color(0xFF1E2028), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // With no `onAction` the pill is not drawn at all, and `actionText` is ignored.
        if (onAction != null) {
            // The clip comes before `clickable`, so the ripple stays inside the pill. The inner
            // padding comes after it, so the whole pill, padding included, takes the tap.
            Box(
                Modifier.clip(RoundedCornerShape(50)).background(palette.tagBg)
                    .border(1.dp, palette.tagBorder, RoundedCornerShape(50))
                    .clickable(onClick = onAction)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) { Text(actionText, color = palette.tagText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
fun BoxScope.CoverBadges(status: Int?, featured: Boolean) {
    // Turning off font padding keeps 8–9sp text centred inside these tiny pills instead of sitting
    // low.
    val noExtraFontPadding = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
    // Only status 1 ("完结", green dot) and 0 ("连载", orange dot) show a badge. Null or any other
    // value shows nothing.
    if (status == 0 || status == 1) {
        Row(
            Modifier.align(Alignment.BottomStart).padding(4.dp).clip(CircleShape).background(Color(0xD91B1B23))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Box(Modifier.size(4.dp).background(if (status == 1) Color(0xFFA2E4B6) else Color(0xFFFFC18C), CircleShape))
            Text(
                text = if (status == 1) "完结" else "连载",
                color = Color.White,
                fontSize = 9.sp,
                lineHeight = 11.sp,
                softWrap = false,
                maxLines = 1,
                style = noExtraFontPadding,
            )
        }
    }
    if (featured) {
        Text(
            text = "精",
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFB86400)).padding(horizontal = 4.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 10.sp,
            maxLines = 1,
            style = noExtraFontPadding,
        )
    }
}

@Composable
fun ComicCoverGridCard(item: WorkItem, rank: Int? = null, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val palette = LocalYymhPalette.current
    Column(modifier = modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // An aspect ratio of 0.75 makes the cover 3:4, for example 120dp wide and 160dp tall. The
        // shadow is applied before the clip so it can draw outside the rounded bounds.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.75f)
                .shadow(elevation = 4.dp, shape = RoundedCornerShape(10.dp), ambientColor = Color(0x18000000))
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF1F2F6)),
        ) {
            AsyncImage(
                model = item.image,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The badges come after the image in the `Box`, so they draw on top of it. Status sits
            // bottom-left and the featured mark top-right, so neither overlaps the rank badge at
            // top-left.
            CoverBadges(item.mhstatus, item.isFeaturedComic)
            // Only ranks 0 to 2 get a badge, and the label is one-based: rank 0 shows "TOP 1" on
            // gold, rank 1 on silver, rank 2 on orange. Any other rank, or null, shows nothing.
            if (rank != null && rank in 0..2) {
                val rankBrush = when (rank) {
                    0 -> Brush.linearGradient(listOf(Color(0xFFFDE68A), Color(0xFFF59E0B)))
                    1 -> Brush.linearGradient(listOf(Color(0xFFE2E8F0), Color(0xFF94A3B8)))
                    else -> Brush.linearGradient(listOf(Color(0xFFFDBA74), Color(0xFFEA580C)))
                }
                Box(
                    Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(6.dp))
                        .background(rankBrush).padding(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    // Only the darker orange gradient of rank 2 gets white text. The two lighter
                    // gradients use dark text.
                    Text("TOP ${rank + 1}", color = if (rank == 2) Color.White else Color(0xFF1E2028), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(item.title, color = Color(0xFF1E2028), fontSize = 13.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Favourites sit at the left edge and views at the right, pushed apart by
            // `SpaceBetween`.
            WorkStat(item.mark, true); WorkStat(item.view, false)
        }
    }
}

@Composable
fun GuessRowCard(item: WorkItem, expanded: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFF0F1F5), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.width(if (expanded) 105.dp else 78.dp).aspectRatio(0.75f).clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF1F2F6)),
        ) {
            AsyncImage(item.image, item.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            CoverBadges(item.mhstatus, item.isFeaturedComic)
        }
        // `SpaceBetween` inside this fixed height keeps the author and stats row on the bottom
        // edge of the cover, however short the text above is.
        Column(Modifier.weight(1f).height(if (expanded) 140.dp else 104.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text(item.title, color = Color(0xFF1E2028), fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The latest chapter line appears only in expanded mode, and only when its title
                // is not blank.
                if (expanded && item.latestChapterTitle.isNotBlank()) {
                    val palette = LocalYymhPalette.current
                    Text("最新：${item.latestChapterTitle}", color = palette.primary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.padding(top = 5.dp))
                }
                Spacer(Modifier.height(5.dp))
                // A blank description falls back to "暂无简介". Two lines at 17sp keep the text inside
                // the fixed column height.
                Text(
                    if (item.desc.isNotBlank()) item.desc else "暂无简介",
                    color = Color(0xFF62616A),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // `weight(1f)` lets a long author name shrink to an ellipsis while the stats keep
                // their natural width. A blank author shows as "佚名".
                Text(
                    "作者：${item.auther.ifBlank { "佚名" }}",
                    color = Color(0xFF7B7F8A),
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    WorkStat(item.mark, true)
                    WorkStat(item.view, false)
                }
            }
        }
    }
}

@Composable
fun WebNavbar(title: String, subtitle: String? = null, onBack: (() -> Unit)? = null, gradient: Boolean = false, actions: @Composable (() -> Unit)? = null) {
    val palette = LocalYymhPalette.current
    // `gradient` chooses a three-colour palette gradient instead of a flat primary colour, and the
    // same brush fills both the bar and the subtitle area.
    val bar = if (gradient) Brush.linearGradient(listOf(palette.grad1, palette.primary, palette.primaryDark)) else SolidColor(palette.primary)
    // The background is drawn before `statusBarsPadding`, so the colour extends under the status
    // bar while the content starts below it.
    Column(Modifier.fillMaxWidth().background(bar).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // Weighting the title row leaves `actions` their natural width at the end, and a long
            // title ellipsizes instead of pushing them off screen.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // With no back handler, a 16dp spacer stands in for the button.
                if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(20.dp), tint = palette.onPrimary) }
                else Spacer(Modifier.width(16.dp))
                Text(title, color = palette.onPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            actions?.invoke()
        }
        // A null or blank subtitle adds no line. Its start indent is 48dp with a back button and
        // 16dp without one.
        if (!subtitle.isNullOrBlank()) Text(subtitle, color = palette.onPrimary.copy(alpha = .88f), fontSize = 12.sp, modifier = Modifier.padding(start = if (onBack == null) 16.dp else 48.dp, end = 16.dp, bottom = 10.dp))
    }
}

@Composable
fun YymhBottomBar(selectedIndex: Int, hasShelfUpdates: Boolean, onSelect: (Int) -> Unit) {
    val palette = LocalYymhPalette.current
    // `labels` and `icons` are paired by index and both hold four entries. A `selectedIndex`
    // outside 0..3 leaves every tab unselected.
    val labels = listOf("推荐", "分类", "我的漫画", "账号")
    val icons = listOf(R.drawable.web_tab_tj, R.drawable.web_tab_fl, R.drawable.web_tab_wdmh, R.drawable.web_tab_zh)
    // The white background comes before `navigationBarsPadding` so it also fills the system
    // navigation area. The 50dp height then applies only to the tab content above it.
    Row(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().height(50.dp), verticalAlignment = Alignment.Top) {
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            Column(
                Modifier.weight(1f).fillMaxHeight().selectable(selected, role = Role.Tab, onClick = { onSelect(index) }),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The update dot is shown only on the third tab ("我的漫画"), and only while
                // `hasShelfUpdates` is true.
                BadgedBox(badge = { if (index == 2 && hasShelfUpdates) Badge(containerColor = Color(0xFFE83E56)) }) {
                    Box(Modifier.size(25.dp), contentAlignment = Alignment.Center) {
                        // A 17dp circle, raised 2dp, is drawn behind the icon image. It takes the
                        // primary colour when the tab is selected and grey otherwise.
                        Box(Modifier.offset(y = (-2).dp).size(17.dp).clip(CircleShape).background(if (selected) palette.primary else Color(0xFFCCCCCC)))
                        // The image has no content description because the label below names the
                        // tab.
                        Image(painterResource(icons[index]), null, Modifier.size(23.dp))
                    }
                }
                Spacer(Modifier.height(3.dp))
                Text(label, color = if (selected) palette.primary else Color(0xFF757575), fontSize = 10.sp)
            }
        }
    }
}

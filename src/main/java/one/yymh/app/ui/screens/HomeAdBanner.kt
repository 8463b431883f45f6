/*
 * Shows the home payload's second ad image as a banner inside a lazy list item. It holds only the
 * payload and reads data.ad2.image each time it composes.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import one.yymh.app.data.HomePayload

/**
 * 首页第二条广告横幅:按宽度填充显示 data.ad2 的图片。
 */
class HomeAdBanner(
    private val data: HomePayload,
) {
    @Composable
    operator fun invoke(_scope: LazyItemScope) {
        // FillWidth scales the image to the padded width and keeps its aspect ratio, so the
        // banner's height follows the image. It has no click handler and a null
        // contentDescription.
        AsyncImage(
            model = data.ad2?.image,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.FillWidth,
        )
    }
}

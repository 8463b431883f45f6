/*
 * Draws the home payload's first ad image as a full-width banner with rounded corners, inside a
 * lazy list item.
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

private class AdImageItem(private val data: HomePayload) {
    @Composable
    fun LazyItemScope.Content() {
        // The clip comes after the padding, so the rounding applies to the inset image. FillWidth
        // keeps the image's aspect ratio when setting its height. A null description hides the
        // image from accessibility services.
        AsyncImage(
            model = data.ad1?.image,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.FillWidth
        )
    }
}

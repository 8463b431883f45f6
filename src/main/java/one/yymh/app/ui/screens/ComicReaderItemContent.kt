/*
 * Renders one reader list item as a comic image from its picture URL.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ComicReaderItemContent(i: Int, url: String) {
    ComicImage(url, i)
}

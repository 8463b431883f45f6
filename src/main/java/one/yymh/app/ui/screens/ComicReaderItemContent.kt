/*
 * Renders one reader list item as a comic image; the item must be a String, or the cast throws.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ComicReaderItemContent(i: Int, item: Any) {
    ComicImage(item as String, i)
}

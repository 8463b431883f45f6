/*
 * Draws the list icon for the top app bar, tinted with the palette's primary color. The content
 * description gives screen readers a label, since the icon carries no text.
 */
package one.yymh.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import one.yymh.app.theme.YymhPalette

/** TopAppBar list icon. */
internal class ComicReaderCatalogIcon(
    private val palette: YymhPalette,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.AutoMirrored.Filled.List,
            contentDescription = "目录",
            tint = palette.primary,
        )
    }
}

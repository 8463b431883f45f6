/*
 * Text for the chapter-unlock button inside a row, colored with the palette's onPrimary value.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import one.yymh.app.theme.YymhPalette

@Composable
internal fun RowScope.UnlockButtonLabel(palette: YymhPalette) {
    Text("解锁本章", color = palette.onPrimary)
}

/*
 * Colours a mode button's text from the shared Boolean state; reading isNovel.value during
 * composition makes every button recompose when it changes.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import one.yymh.app.theme.YymhPalette

// Label of a mode toggle button: highlighted when its mode is the selected one, grey otherwise.
@Composable
internal fun RowScope.SearchScreenTextButtonContent(
    name: String,
    novel: Boolean,
    palette: YymhPalette,
    isNovel: MutableState<Boolean>,
) {
    // A match, not truth, picks the colour: with novel false and isNovel.value false the label
    // still gets palette.primary.
    val color = if (isNovel.value == novel) palette.primary else Color(0xFF77777F)
    // Only the colour varies; name is shown as given.
    Text(name, color = color,)
}

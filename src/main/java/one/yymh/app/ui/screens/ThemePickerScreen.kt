/*
 * The nine site palettes as tiles; a tap recolours the app at once and saves the choice to the
 * account.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.theme.SiteThemes
import one.yymh.app.theme.YymhPalette
import one.yymh.app.ui.components.WebNavbar

/** Applies the palette at once, then saves it to the account and reports the answer. */
internal fun selectTheme(
    onResult: (String) -> Unit,
    palette: YymhPalette,
    scope: CoroutineScope,
    repository: AppRepository,
    message: MutableState<String?>,
) {
    // The caller receives the key first, so the app is recoloured before the network save begins.
    // A failed save does not undo that recolouring.
    onResult(palette.key)
    // The save runs in the screen's remembered scope, which is cancelled when the screen leaves
    // composition. message is handed on so the outcome can reach the navbar.
    scope.launch { saveThemeAndReport(repository, palette, message) }
}

@Composable
fun ThemePickerScreen(repo: AppRepository, currentTheme: String, onBack: () -> Unit, onThemeSelected: (String) -> Unit) {
    // This scope outlives single taps, so a save keeps running after the user taps another tile.
    val scope = rememberCoroutineScope()
    // message starts as null and is shown as the navbar's subtitle once a save reports an outcome.
    val message = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(Color(0xFFF7F8FA))) {
        WebNavbar("主题设置", message.value, onBack)
        // The grid uses three fixed columns, so the nine palettes fill three rows.
        LazyVerticalGrid(GridCells.Fixed(3), contentPadding = PaddingValues(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each palette in SiteThemes.all becomes one tile. A tile counts as selected when its
            // key equals currentTheme, which comes from the caller and so changes only when the
            // caller recomposes this screen.
            items(SiteThemes.all) { palette ->
                val selected = palette.key == currentTheme
                // Each tile is filled with its own primary colour. Only the selected tile gets a
                // 3dp border in primaryDark, and the others get a zero-width transparent border. A
                // tap goes through ThemeTileClickAction into selectTheme.
                Box(
                    Modifier.fillMaxWidth().height(72.dp).background(palette.primary, RoundedCornerShape(12.dp))
                        .border(if (selected) 3.dp else 0.dp, if (selected) palette.primaryDark else Color.Transparent, RoundedCornerShape(12.dp))
                        .clickable(onClick = ThemeTileClickAction(onThemeSelected, palette, scope, repo, message)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label uses the palette's onPrimary colour, so it contrasts with the tile
                    // it sits on. The selected tile's name is prefixed with a check mark.
                    Text(if (selected) "✓ ${palette.name}" else palette.name, color = palette.onPrimary, fontSize = 14.sp, modifier = Modifier.padding(4.dp))
                }
            }
        }
    }
}

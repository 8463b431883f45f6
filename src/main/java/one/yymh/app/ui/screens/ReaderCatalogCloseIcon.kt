/*
 * Draws an 18 dp close icon for the reader catalog, and its accessibility description depends on
 * showRanges.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReaderCatalogCloseIcon(showRanges: MutableState<Boolean>) {
    // When showRanges is true the icon is announced as returning to the catalog, otherwise as
    // closing it.
    Icon(
        Icons.Filled.Close,
        contentDescription = if (showRanges.value) "返回目录" else "关闭目录",
        modifier = Modifier.size(18.dp),
    )
}

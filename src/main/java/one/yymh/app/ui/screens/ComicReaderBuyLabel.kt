/*
 * Supplies the purchase button's content: a small lock icon, a 6dp gap and a fixed text label.
 * They are emitted as three siblings so the enclosing Button's row places them side by side.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import one.yymh.app.theme.YymhPalette

/** Purchase button label. */
internal class ComicReaderBuyLabel(
    @Suppress("UNUSED_PARAMETER") private val palette: YymhPalette,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        // The spacer has a width only, so it separates icon and text horizontally.
        Spacer(Modifier.width(6.dp))
        Text("先看付费区 · 书币购买")
    }
}

/*
 * Fills a row with a single 12 sp label. It picks one of two fixed strings depending on what
 * readerCatalogReverseOrder reports for the shared reverseOrder state.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class ReverseOrderLabel(
    private val reverseOrder: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (readerCatalogReverseOrder(reverseOrder)) "\u5012\u5e8f" else "\u6b63\u5e8f",
            fontSize = 12.sp
        )
    }
}

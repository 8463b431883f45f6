/*
 * Draws a single rating star: filled when its index is at or below the current rating, outlined
 * otherwise. With a rating of 3, indices up to 3 are filled and 4 and above are outlined.
 */
package one.yymh.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

internal class StarIcon(
    private val index: Int,
    private val rating: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            if (index <= rating.intValue) Icons.Filled.Star else Icons.Outlined.StarOutline,
            contentDescription = null,
            tint = Color(0xFFF59E0B),
        )
    }
}

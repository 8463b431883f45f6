/*
 * Immutable bundle of a theme's key, display name and colors; onPrimary is white unless a palette
 * passes its own.
 */
package one.yymh.app.theme

import androidx.compose.ui.graphics.Color

data class YymhPalette(
    val key: String,
    val name: String,
    val primary: Color,
    val primaryLight: Color,
    val primaryDark: Color,
    val grad1: Color,
    val tagBg: Color,
    val tagBorder: Color,
    val tagText: Color,
    val onPrimary: Color = Color.White,
    val text: Color = Color(0xFF34343D)
)

/*
 * Builds a Material 3 light color scheme from the palette chosen by a key string and also provides
 * that same palette through a composition local. Descendants can then read palette fields the
 * scheme has no slot for, such as tagBorder or primaryDark.
 */
package one.yymh.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * With no YymhTheme above the reader, this falls back to the first entry of SiteThemes.all. Being
 * static, a new provided value recomposes the whole subtree.
 */
val LocalYymhPalette: ProvidableCompositionLocal<YymhPalette> = staticCompositionLocalOf { SiteThemes.all.first() }

@Composable
fun YymhTheme(themeKey: String, content: @Composable () -> Unit) {
    val palette = SiteThemes.byKey(themeKey)
    // Only brand roles come from the palette; background, surface, text and outline colors are
    // fixed, so all themes share these neutrals.
    val cs = lightColorScheme(
        primary = palette.primary,
        onPrimary = palette.onPrimary,
        primaryContainer = palette.tagBg,
        onPrimaryContainer = palette.tagText,
        secondary = palette.grad1,
        background = Color(0xFFF7F8FA),
        onBackground = Color(0xFF1E2028),
        surface = Color.White,
        onSurface = Color(0xFF1E2028),
        onSurfaceVariant = Color(0xFF62616A),
        outline = Color(0xFFE8EAEE)
    )
    CompositionLocalProvider(LocalYymhPalette provides palette) {
        MaterialTheme(colorScheme = cs, content = content)
    }
}

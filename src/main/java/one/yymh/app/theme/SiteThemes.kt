/*
 * Holds a fixed, ordered list of palettes and resolves a key string to one of them. The first
 * entry serves as the default for both lookups and the composition local.
 */
package one.yymh.app.theme

import androidx.compose.ui.graphics.Color

object SiteThemes {
    /**
     * Colors are passed by position in YymhPalette's order: primary, primaryLight, primaryDark,
     * grad1, tagBg, tagBorder, tagText. Only the yellow entry passes a tenth value, overriding
     * onPrimary with a dark color instead of the default white.
     */
    val all = listOf(
        YymhPalette("color-theme-pink", "少女粉", Color(0xFFE91E63), Color(0xFFF8BBD0), Color(0xFFAA1145), Color(0xFFFF5C8D), Color(0xFFFCE4EC), Color(0xFFF8BBD0), Color(0xFFAA1145)),
        YymhPalette("color-theme-red", "烈焰红", Color(0xFFF44336), Color(0xFFFF8A80), Color(0xFFD2190B), Color(0xFFFF6E6E), Color(0xFFFFEBEE), Color(0xFFFFCDD2), Color(0xFFD2190B)),
        YymhPalette("color-theme-green", "清新绿", Color(0xFF4CAF50), Color(0xFFC8E6C9), Color(0xFF357A38), Color(0xFF81C784), Color(0xFFE8F5E9), Color(0xFFC8E6C9), Color(0xFF357A38)),
        YymhPalette("color-theme-blue", "天空蓝", Color(0xFF2196F3), Color(0xFFBBDEFB), Color(0xFF0A6EBD), Color(0xFF64B5F6), Color(0xFFE3F2FD), Color(0xFFBBDEFB), Color(0xFF0A6EBD)),
        YymhPalette("color-theme-yellow", "活力黄", Color(0xFFFBC02D), Color(0xFFFFF9C4), Color(0xFF775C00), Color(0xFFFFD54F), Color(0xFFFFFDE7), Color(0xFFFFF9C4), Color(0xFF775C00), Color(0xFF3A2D00)),
        YymhPalette("color-theme-orange", "活力橙", Color(0xFFFF9800), Color(0xFFFFE0B2), Color(0xFFB36A00), Color(0xFFFFB74D), Color(0xFFFFF3E0), Color(0xFFFFE0B2), Color(0xFFB36A00)),
        YymhPalette("color-theme-gray", "高级灰", Color(0xFF787878), Color(0xFFE0E0E0), Color(0xFF4F4F4F), Color(0xFF9E9E9E), Color(0xFFF5F5F5), Color(0xFFE0E0E0), Color(0xFF4F4F4F)),
        YymhPalette("color-theme-black", "曜石黑", Color(0xFF2E3138), Color(0xFF616161), Color(0xFF14161A), Color(0xFF494E59), Color(0xFFEEEEEE), Color(0xFFD6D6D6), Color(0xFF212121)),
        YymhPalette("color-theme-violet", "梦幻紫", Color(0xFFB65BB6), Color(0xFFE1BEE7), Color(0xFF883D88), Color(0xFFCE93D8), Color(0xFFF3E5F5), Color(0xFFE1BEE7), Color(0xFF883D88))
    )

    /**
     * A linear scan returns the first match, so a duplicate key would hide later entries. An empty
     * or unknown key, such as "color-theme-teal", yields the first palette.
     */
    fun byKey(key: String): YymhPalette =
        all.find { it.key == key } ?: all.first()
}

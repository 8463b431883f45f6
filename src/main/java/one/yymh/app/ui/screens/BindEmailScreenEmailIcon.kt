/*
 * Draws a fixed-size Email icon tinted with palette.tagText.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import one.yymh.app.theme.YymhPalette

// 绑定邮箱输入框前的邮件图标
@Composable
internal fun BindEmailScreenEmailIcon(
    palette: YymhPalette,
) {
    // A null contentDescription makes accessibility services skip the icon, and 18.dp overrides
    // the default icon size.
    Icon(
        Icons.Filled.Email,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = palette.tagText,
    )
}

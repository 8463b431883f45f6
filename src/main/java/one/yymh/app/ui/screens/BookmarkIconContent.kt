/*
 * Renders the inline content of the subscribe button: a bookmark icon, a small gap, then a label,
 * all in white. Both the icon and the label are chosen from the detail's isSubscribed flag. The
 * caller invokes the instance inside a RowScope lambda and passes that scope, which the body never
 * uses.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import one.yymh.app.data.WorkDetail

/**
 * 关注按钮的内联内容。
 */
internal class BookmarkIconContent(private val detail: WorkDetail) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Filled bookmark when subscribed, outlined otherwise; the content description is null, so
        // the label beside the icon carries the meaning.
        Icon(
            imageVector = if (detail.isSubscribed) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
            contentDescription = null,
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = if (detail.isSubscribed) "已加入书架" else "订阅追更",
            color = Color.White
        )
    }
}

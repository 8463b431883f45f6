package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** [PayCenterScreen] 中显示错误信息的 lazy item。 */
internal fun ErrorItem(error: String): @Composable LazyItemScope.() -> Unit = {
  Text(error, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
}

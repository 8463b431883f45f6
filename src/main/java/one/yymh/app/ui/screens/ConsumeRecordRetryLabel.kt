/*
 * Retry button text is the current error message, or empty when null, then a retry suffix.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ConsumeRecordRetryLabel(error: MutableState<String?>) {
    Text((error.value ?: "") + " · 重试")
}

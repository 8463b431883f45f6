package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** [PayCenterScreen] 的支付按钮文字 lambda。 */
internal fun PayButtonLabel(placingOrder: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
  Text(
    if (placingOrder.value) "正在下单…" else "立即支付",
    fontSize = 20.sp,
    fontWeight = FontWeight.Bold,
  )
}

package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import one.yymh.app.data.PayPackageItem

/** [PayCenterScreen] 内 VIP 套餐的 lazy item。 */
internal fun PayPackageVipItem(
  packages: MutableState<List<PayPackageItem>>,
  selection: MutableState<PayPackageItem?>,
  placingOrder: MutableState<Boolean>,
  loading: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
  PayPackageSection(
    title = "VIP充值",
    subtitle = "开通 VIP，全站内容任意看",
    items = packages.value.filter { it.typeStatus == 2 },
    selectedId = selection.value?.id,
    enabled = !placingOrder.value && !loading.value,
    onSelect = { selection.value = it },
  )
}

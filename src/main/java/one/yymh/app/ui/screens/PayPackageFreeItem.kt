package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import one.yymh.app.data.PayPackageItem

/** [PayCenterScreen] 内书币充值套餐的 lazy item。 */
internal fun PayPackageFreeItem(
  packages: MutableState<List<PayPackageItem>>,
  selection: MutableState<PayPackageItem?>,
  placingOrder: MutableState<Boolean>,
  loading: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
  PayPackageSection(
    title = "书币充值",
    subtitle = "按需购买，阅读各付费章节",
    items = packages.value.filter { it.typeStatus == 1 },
    selectedId = selection.value?.id,
    enabled = !placingOrder.value && !loading.value,
    onSelect = { selection.value = it },
  )
}

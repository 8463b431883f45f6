/*
 * Creates a new pay order for the chosen package and method, clearing any old message first;
 * success hides the method list and opens a new GatewayAttempt, while failure shows the error
 * text.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.PayPackageItem

/** [PayCenterScreen] 中为所选套餐和支付方式创建订单的协程。 */
internal suspend fun createOrder(
  repository: AppRepository,
  chosen: PayPackageItem,
  method: Int,
  onOrderPlaced: () -> Unit,
  message: MutableState<String?>,
  showPaymentMethods: MutableState<Boolean>,
  checkout: MutableState<GatewayAttempt?>,
  placingOrder: MutableState<Boolean>,
) {
  message.value = null
  when (val result = repository.createPayOrder(chosen.id, method)) {
    is ApiResult.Ok -> {
      showPaymentMethods.value = false
      // The callback runs before checkout is set, so it sees the previous attempt, if any.
      onOrderPlaced()
      checkout.value = GatewayAttempt(result.data, chosen.id, method)
    }
    is ApiResult.Err -> message.value = result.message
  }
  // Runs after both branches, so the placing flag is cleared on success and failure alike.
  placingOrder.value = false
}

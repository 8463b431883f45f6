/*
 * Requests the pay order again for an existing attempt, reusing its package, method and order
 * number, and publishes the result only if that attempt is still the one shown.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository

/** [PayCenterScreen] 中以同一订单号为当前网关尝试重新创建订单的协程。 */
internal suspend fun placeOrder(
  repository: AppRepository,
  gateway: GatewayAttempt,
  checkout: MutableState<GatewayAttempt?>,
  placingOrder: MutableState<Boolean>,
) {
  val result = repository.createPayOrder(gateway.packageId, gateway.method, gateway.order.number)
  // 只在当前展示的仍是这次尝试时才回写结果
  if (checkout.value === gateway) {
    placingOrder.value = false
    // On success the new order replaces the old one and retries goes up by one, so 0 becomes 1; on
    // failure only message is set.
    checkout.value =
      when (result) {
        is ApiResult.Ok -> gateway.copy(order = result.data, retries = gateway.retries + 1)
        is ApiResult.Err -> gateway.copy(error = result.message)
      }
  }
}

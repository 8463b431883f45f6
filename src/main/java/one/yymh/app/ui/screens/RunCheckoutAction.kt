/*
 * Wraps one gateway attempt and the shared screen state into a callable object, so the screen can
 * hold a ready-made click handler for that attempt.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository

/** [PayCenterScreen] 中针对某次网关尝试的无参 lambda。 */
internal class RunCheckoutAction(
  private val attempt: GatewayAttempt,
  private val scope: CoroutineScope,
  private val checkout: MutableState<GatewayAttempt?>,
  private val repository: AppRepository,
  private val placingOrder: MutableState<Boolean>,
) : () -> Unit {
  /**
   * Each call forwards the same captured attempt, scope and states to runCheckout and computes
   * nothing itself.
   */
  override fun invoke() = runCheckout(attempt, scope, checkout, repository, placingOrder)
}

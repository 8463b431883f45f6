/*
 * Bundles a pay order with its package, method, retry count and last error.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.PayOrder

internal data class GatewayAttempt(
    val order: PayOrder,
    val packageId: Int,
    val method: Int,
    val retries: Int = 0,
    val error: String? = null,
)

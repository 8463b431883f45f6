/*
 * Immutable pay order that pairs an order number with HTML form markup and a retry flag.
 */
package one.yymh.app.data

data class PayOrder(
    val number: String,
    val formHtml: String,
    val supportsRetry: Boolean,
)

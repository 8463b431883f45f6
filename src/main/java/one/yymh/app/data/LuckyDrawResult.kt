/*
 * Outcome of one draw: whether it won, an amount and a label.
 */
package one.yymh.app.data

data class LuckyDrawResult(
    val won: Boolean,
    val amount: Int,
    val label: String
)

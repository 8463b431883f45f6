/*
 * Immutable snapshot of a draw pool, with weighted prize ranges, a miss weight and eligibility and
 * drawn flags.
 */
package one.yymh.app.data

data class LuckyPoolState(
    val name: String,
    val unit: String,
    val eligible: Boolean,
    val drawn: Boolean,
    val prizes: List<LuckyPrizeRange>,
    val missWeight: Double,
)

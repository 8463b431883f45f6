/*
 * Immutable prize band: an integer min-to-max span, a display label and its weight.
 */
package one.yymh.app.data

data class LuckyPrizeRange(
    val min: Int,
    val max: Int,
    val label: String,
    val weight: Double,
)

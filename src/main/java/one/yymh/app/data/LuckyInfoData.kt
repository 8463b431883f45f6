/*
 * Combines draw settings, the user's score, coin and VIP pool states, and prize string pairs.
 */
package one.yymh.app.data

data class LuckyInfoData(
    val isOpen: Boolean,
    val minAmount: Int,
    val userScore: Int,
    val coinPool: LuckyPoolState,
    val vipPool: LuckyPoolState,
    val myPrizes: List<Pair<String, String>>
)

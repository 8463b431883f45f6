/*
 * Holds one purchasable package as an immutable value; coinReward and vipHours default to zero.
 */
package one.yymh.app.data

data class PayPackageItem(
    val id: Int,
    val title: String,
    val intro: String,
    val price: String,
    val typeStatus: Int,
    val isHot: Boolean,
    val isRecommended: Boolean,
    val isSelectedByDefault: Boolean,
    val coinReward: Int = 0,
    val vipHours: Int = 0,
)

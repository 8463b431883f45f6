/*
 * Describes one user's account, score, VIP status and theme as an immutable value.
 */
package one.yymh.app.data

/**
 * Only id and username are required; other fields default to an empty or inactive state.
 */
data class UserProfile(
    val id: Int,
    val username: String,
    val email: String = "",
    val hasEmail: Boolean = false,
    val headimage: String = "",
    val score: Int = 0,
    val vipActive: Boolean = false,
    val vipLabel: String = "未开通",
    val vipHours: Double = 0.0,
    val myui: String = "color-theme-pink",
    val lxqd: Int = 0,
)

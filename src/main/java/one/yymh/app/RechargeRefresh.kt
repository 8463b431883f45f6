/*
 * Immutable value holding a user id, an origin string and a start timestamp.
 */
package one.yymh.app

data class RechargeRefresh(val userId: Int, val origin: String, val startedAt: Long)

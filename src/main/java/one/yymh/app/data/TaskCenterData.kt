/*
 * Carries task-center state as one immutable value: sign-in status and rewards, invite counts and
 * scores, and per-day sign-in items.
 */
package one.yymh.app.data

/**
 * No field has a default, so every value must be supplied.
 */
data class TaskCenterData(
    val signedToday: Boolean,
    val wait: Int,
    val lxqd: Int,
    val score: Int,
    val signScore: Int,
    val signGift7: Int,
    val signGift15: Int,
    val signGift50: Int,
    val inviteUrl: String,
    val invitedCnt: Int,
    val earned: Int,
    val inviteScore: Int,
    val inviteNum: Int,
    val signDays: List<SignDayItem>,
)

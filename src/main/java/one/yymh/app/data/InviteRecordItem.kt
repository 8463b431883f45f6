/*
 * Records one invite entry: the invited member's name, its score, date and week.
 */
package one.yymh.app.data

data class InviteRecordItem(
    val inviteMemberName: String,
    val score: Int,
    val date: String,
    val week: String
)

/*
 * Only id, username and content are required; the other fields default, with score set to 5.
 */
package one.yymh.app.data

data class CommentItem(
    val id: Int,
    val manhuaId: Int = 0,
    val workTitle: String = "",
    val username: String,
    val headimage: String = "",
    val content: String,
    val score: Int = 5,
    val reply: String = "",
    val timeText: String = "",
)

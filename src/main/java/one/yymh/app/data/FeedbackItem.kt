/*
 * Holds one feedback entry with its contact, the reply and a display time.
 */
package one.yymh.app.data

data class FeedbackItem(
    val id: Int,
    val content: String,
    val contact: String,
    val reply: String,
    val showtime: String,
    val image: String = ""
)

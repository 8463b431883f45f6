/*
 * Immutable notice record that keeps the title, excerpt, plain content and preformatted time text
 * together.
 */
package one.yymh.app.data

data class NoticeItem(
    val id: Int,
    val title: String,
    val excerpt: String,
    val plainContent: String,
    val timeText: String,
)

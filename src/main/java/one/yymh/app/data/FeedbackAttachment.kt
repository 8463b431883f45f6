/*
 * Pairs raw attachment bytes with their MIME type and file extension.
 */
package one.yymh.app.data

data class FeedbackAttachment(
    val bytes: ByteArray,
    val mime: String,
    val extension: String,
)

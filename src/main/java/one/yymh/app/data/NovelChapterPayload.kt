/*
 * Immutable chapter payload that combines lock and price status, the user's score, neighbouring
 * chapter ids and the body split into paragraphs.
 */
package one.yymh.app.data

data class NovelChapterPayload(
    val id: Int,
    val novelId: Int,
    val title: String,
    val workTitle: String,
    val locked: Boolean,
    val price: Int,
    val freeReason: String,
    val userScore: Int,
    val isSubscribed: Boolean,
    val prevId: Int,
    val nextId: Int,
    val paragraphs: List<String>,
    val contentError: String,
    val wordCount: Int? = null,
)

/*
 * Immutable holder for one chapter: ids, titles, lock and price state, previous and next ids, and
 * image strings.
 */
package one.yymh.app.data

data class ComicChapterPayload(
    val id: Int,
    val manhuaId: Int,
    val title: String,
    val workTitle: String,
    val locked: Boolean,
    val price: Int,
    val freeReason: String,
    val userScore: Int,
    val isSubscribed: Boolean,
    val prevId: Int,
    val nextId: Int,
    val images: List<String>,
)

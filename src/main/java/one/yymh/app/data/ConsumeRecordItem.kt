/*
 * One consume record; only comicStatus and isFeaturedComic may be omitted, and they default to
 * null and false.
 */
package one.yymh.app.data

data class ConsumeRecordItem(
    val capterId: Int,
    val manhuaId: Int,
    val type: Int,
    val contentTitle: String,
    val contentImage: String,
    val capterTitle: String,
    val score: Int,
    val showtime: String,
    val comicStatus: Int? = null,
    val isFeaturedComic: Boolean = false,
)

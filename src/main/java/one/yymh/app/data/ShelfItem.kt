/*
 * Immutable shelf entry holding both id and workId; every field except isFeaturedComic, which
 * defaults to false, must be supplied.
 */
package one.yymh.app.data

data class ShelfItem(
    val id: Int,
    val workId: Int,
    val title: String,
    val image: String,
    val desc: String,
    val auther: String,
    val mhstatus: Int,
    val mark: Int,
    val view: Int,
    val lastChapter: String,
    val lastHistoryTitle: String,
    val lastReadAt: String,
    val updateTimeFromNow: String,
    val hasUpdate: Boolean,
    val isNovel: Boolean,
    val isFeaturedComic: Boolean = false,
)

package one.yymh.app.data

/*
 * One entry of a work's chapter list; buy is true once the chapter is unlocked for the reader.
 */
data class ChapterItem(
    val id: Int,
    val workId: Int,
    val title: String,
    val sort: Int,
    val isVip: Boolean,
    val score: Int,
    val buy: Boolean,
    val updateTime: String,
    val previewImage: String,
)

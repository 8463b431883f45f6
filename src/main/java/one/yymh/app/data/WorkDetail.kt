/*
 * Bundles one work's details, chapters, comments and the reader's subscription and reading
 * position into a single immutable value.
 */
package one.yymh.app.data

/**
 * Only lastChapter may be null; isFeaturedComic and updateDate default to false and empty when
 * omitted.
 */
data class WorkDetail(
    val id: Int,
    val title: String,
    val image: String,
    val cover: String,
    val auther: String,
    val desc: String,
    val statusText: String,
    val ticaiTitle: String,
    val keywords: List<String>,
    val mark: Int,
    val view: Int,
    val pingfen: String,
    val xianmian: Boolean,
    val isNovel: Boolean,
    val chapters: List<ChapterItem>,
    val lastChapter: ChapterItem?,
    val comments: List<CommentItem>,
    val isSubscribed: Boolean,
    val continueChapterId: Int,
    val lastReadTitle: String,
    val firstChapterId: Int,
    val isFeaturedComic: Boolean = false,
    val updateDate: String = ""
)

/*
 * Summarises one work; every field but id, title and image has a default, so those three alone
 * build an item.
 */
package one.yymh.app.data

/**
 * The featured check treats only the value 1 in tjswitch or isjingpin as set.
 */
data class WorkItem(
    val id: Int,
    val title: String,
    val image: String,
    val cover: String = "",
    val mhstatus: Int = 0,
    val tjswitch: Int = 0,
    val isjingpin: Int = 0,
    val mark: Int = 0,
    val view: Int = 0,
    val desc: String = "",
    val auther: String = "",
    val ticai: String = "",
    val pingfen: String = "",
    val latestChapterTitle: String = "",
    val isNovel: Boolean = false
) {
    // A comic (never a novel) flagged as recommended or premium
    val isFeaturedComic: Boolean
        get() = !isNovel && (tjswitch == 1 || isjingpin == 1)
}

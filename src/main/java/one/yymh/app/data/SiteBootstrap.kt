/*
 * Holds site-wide settings, comic and novel genre lists, and the optional signed-in user as one
 * immutable value.
 */
package one.yymh.app.data

/**
 * Every field has a default, so a bare constructor call works; user stays null when no profile is
 * given.
 */
data class SiteBootstrap(
    val siteName: String = "歪歪漫画",
    val cdnSite: String = "",
    val permanentDomains: List<String> = emptyList(),
    val officialEmail: String = "",
    val serviceEmail: String = "",
    val onlineSupportUrl: String = "https://chatpage.app/?widget_id=YOUR_WIDGET_ID",
    val noticeLatestId: Int = 0,
    val comicTicais: List<GenreItem> = emptyList(),
    val novelTicais: List<GenreItem> = emptyList(),
    val user: UserProfile? = null,
    val shelfUpdateCnt: Int = 0,
)

/*
 * Stores app settings and cached server data in one private SharedPreferences file, with each
 * property reading or writing its own key. The API origin and the auth token are tied: changing
 * the origin through updateApiOrigin clears the token, and construction migrates a legacy origin
 * key the same way. Writes use apply, so they persist asynchronously.
 */
package one.yymh.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)

    val siteBaseUrl: String
        get() = prefs.getString("managed_api_origin", null) ?: ""

    /**
     * Stored as one comma-joined string; empty pieces are dropped on read, so "a,,b" gives [a, b].
     */
    var cachedApiOrigins: List<String>
        get() = prefs.getString("managed_api_candidates", "").orEmpty()
            .split(',')
            .filter { it.isNotBlank() }
        set(value) {
            prefs.edit()
                .putString("managed_api_candidates", value.joinToString(","))
                .apply()
        }

    /**
     * Must stay below prefs, which it reads. updateApiOrigin removes the legacy key, so this
     * migration runs at most once. With no managed origin yet, the legacy value counts as the
     * previous origin, so the token survives.
     */
    init {
        // Migrate the legacy "site_base_url" key to the managed origin
        if (prefs.contains("site_base_url")) updateApiOrigin(prefs.getString("site_base_url", null).orEmpty())
    }

    val cachedConnectionLinks: List<String>
        get() {
            // Malformed JSON yields an empty list instead of throwing.
            val array = runCatching { JSONArray(prefs.getString("managed_connection_links", "[]")) }
                .getOrDefault(JSONArray())
            return (0 until array.length()).map { array.optString(it) }
        }

    val connectionRevision: Long
        get() = prefs.getLong("managed_connection_revision", 0L)

    /**
     * A null list updates only the revision and keeps the cached links.
     */
    fun cacheConnectionLinks(links: List<String>?, revision: Long) {
        val editor = prefs.edit()
            .putLong("managed_connection_revision", revision)
        links?.let { editor.putString("managed_connection_links", JSONArray(it).toString()) }
        editor.apply()
    }

    var authToken: String
        get() = prefs.getString("auth_token", "").orEmpty()
        set(value) = prefs.edit().putString("auth_token", value).apply()

    var searchHistory: List<String>
        get() {
            val array = runCatching { JSONArray(prefs.getString("search_history", "[]")) }
                .getOrDefault(JSONArray())
            return (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf(String::isNotBlank) }
        }
        set(value) {
            // Only the first 15 entries are kept; blank ones are also dropped when read back.
            val bounded = JSONArray(value.take(15)).toString()
            prefs.edit().putString("search_history", bounded).apply()
        }

    fun updateApiOrigin(origin: String) {
        val previousOrigin = prefs.getString("managed_api_origin", null)
            ?: prefs.getString("site_base_url", "")
        val editor = prefs.edit()
            .putString("managed_api_origin", origin)
            .remove("site_base_url")
        // Switching to a different origin drops the token; saving the same origin again keeps it.
        if (previousOrigin != origin) editor.remove("auth_token")
        editor.apply()
    }

    var themeKey: String
        get() = prefs.getString("theme_key", "color-theme-pink") ?: "color-theme-pink"
        set(value) = prefs.edit().putString("theme_key", value).apply()

    var novelFontSize: Int
        get() = prefs.getInt("novel_font_size", 18)
        set(value) = prefs.edit().putInt("novel_font_size", value.coerceIn(14, 28)).apply()

    var novelReaderMode: Int
        get() = prefs.getInt("novel_reader_mode", 0)
        set(value) = prefs.edit().putInt("novel_reader_mode", value.coerceIn(0, 2)).apply()

    var comicAutoBuy: Boolean
        get() = prefs.getBoolean("comic_auto_buy", true)
        set(value) = prefs.edit().putBoolean("comic_auto_buy", value).apply()

    /**
     * Reads "index:offset"; missing, unparsable or negative parts become 0, so "5:-3" gives (5,
     * 0).
     */
    fun comicScrollPosition(chapterId: Int): Pair<Int, Int> {
        val value = prefs.getString("comic_position_$chapterId", null)
        val parts = value?.split(':', limit = 2)
        val index = parts?.getOrNull(0)?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val offset = parts?.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return index to offset
    }

    fun saveComicScrollPosition(chapterId: Int, index: Int, offset: Int) {
        val recent = prefs.getString("recent_comic_positions", "").orEmpty()
            .split(',')
            .mapNotNull(String::toIntOrNull)
        // Moves the chapter to the front of the recent list. When this makes 31 ids, the oldest
        // id's position key is deleted, so stored positions follow the 30 most recent chapters.
        val updated = listOf(chapterId) + recent.filterNot { it == chapterId }
        val editor = prefs.edit()
            .putString("comic_position_$chapterId", "$index:$offset")
            .putString("recent_comic_positions", updated.take(30).joinToString(","))
        updated.drop(30).forEach { removedId -> editor.remove("comic_position_$removedId") }
        editor.apply()
    }

    var readNoticeId: Int
        get() = prefs.getInt("read_notice_id", 0)
        set(value) = prefs.edit().putInt("read_notice_id", value).apply()

    companion object {
        const val CONNECTION_ORIGIN = ""
    }
}

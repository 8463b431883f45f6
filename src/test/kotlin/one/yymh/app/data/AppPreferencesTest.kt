/*
 * Pins AppPreferences' bounds and migrations against Robolectric's shared preferences: reader
 * settings are clamped, comic positions are kept for a bounded number of chapters, search history
 * is capped, a legacy key is moved into the managed origin, and the token is cleared only when the
 * origin changes.
 */
package one.yymh.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPreferences(context)

    @Test
    fun readerSettingsAreClamped() {
        // 40 comes back as 28 and 3 as 14, so the font size is held within 14..28. Mode 7 becomes
        // 2 and -1 becomes 0, so the mode is held within 0..2.
        prefs.novelFontSize = 40
        assertEquals(28, prefs.novelFontSize)
        prefs.novelFontSize = 3
        assertEquals(14, prefs.novelFontSize)
        prefs.novelReaderMode = 7
        assertEquals(2, prefs.novelReaderMode)
        prefs.novelReaderMode = -1
        assertEquals(0, prefs.novelReaderMode)
    }

    @Test
    fun comicPositionsAreKeptForThirtyRecentChapters() {
        // Saving 31 chapters drops chapter 1, whose position reads back as 0 to 0. Resaving
        // chapter 2 stores 5 to 6, and chapter 31 keeps 31 to 10.
        for (chapter in 1..31) prefs.saveComicScrollPosition(chapter, chapter, 10)
        prefs.saveComicScrollPosition(2, 5, 6)
        assertEquals(0 to 0, prefs.comicScrollPosition(1))
        assertEquals(5 to 6, prefs.comicScrollPosition(2))
        assertEquals(31 to 10, prefs.comicScrollPosition(31))
    }

    @Test
    fun searchHistoryKeepsFifteen() {
        // Out of 21 entries, the first 15 in list order, k1 to k15, are kept.
        prefs.searchHistory = (1..20).map { "k$it" } + ""
        assertEquals((1..15).map { "k$it" }, prefs.searchHistory)
    }

    @Test
    fun legacyBaseUrlBecomesTheManagedOriginAndKeepsTheToken() {
        // The legacy keys are written directly and committed before a new AppPreferences is built,
        // so the migration runs in its constructor.
        context.getSharedPreferences("", Context.MODE_PRIVATE).edit()
            .putString("site_base_url", "https://old.example/").putString("auth_token", "t1").commit()
        val migrated = AppPreferences(context)
        assertEquals("https://old.example/", migrated.siteBaseUrl)
        assertEquals("t1", migrated.authToken)
        // After migration the legacy key is removed from the file.
        assertEquals(false, context.getSharedPreferences("", Context.MODE_PRIVATE).contains("site_base_url"))
    }

    @Test
    fun tokenIsDroppedOnlyWhenTheOriginChanges() {
        prefs.updateApiOrigin("https://a.example/")
        prefs.authToken = "t"
        // Setting the same origin again keeps the token.
        prefs.updateApiOrigin("https://a.example/")
        assertEquals("t", prefs.authToken)
        prefs.updateApiOrigin("https://b.example/")
        assertEquals("", prefs.authToken)
        assertEquals("https://b.example/", prefs.siteBaseUrl)
    }
}

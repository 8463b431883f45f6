/*
 * Runs AppRepository's list calls against StubRule's server and its seeded data. Each test takes
 * stub.repository(), which already has the origin, and asserts ids, titles and flags as the
 * repository maps them. The last tests also sign in to read and change the demo reader's shelf and
 * history, so the steps depend on their order.
 */
package one.yymh.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import one.yymh.app.StubRule
import one.yymh.app.ok
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryListsTest {
    @get:Rule val stub = StubRule()

    @Test
    fun homePayloadDropsBlankBannersAndMarksFeaturedComics() = runBlocking {
        val repo = stub.repository()
        // bootstrap runs before fetchHome, as the app's start does.
        ok(repo.bootstrap())
        val home = ok(repo.fetchHome())
        // Only two banners remain, so any blank ones in the payload are dropped. Their images come
        // back as absolute CDN URLs.
        assertEquals(listOf("星河旅人 连载中", "龙骨地图 完结"), home.banners.map { it.title })
        assertTrue(home.banners.all { it.image.startsWith("https://cdn.example/") })
        assertEquals("https://cdn.example/img/ad-1.png", home.ad1?.image)
        assertEquals(listOf(1, 3), home.jphc.map { it.id })
        // Work 1 is marked as a featured comic and work 3 is not.
        assertEquals(listOf(true, false), home.jphc.map { it.isFeaturedComic })
        assertEquals("第4话", home.jphc.first().latestChapterTitle)
    }

    @Test
    fun categoryPagesEndWithLastPageAndRanksAndUpdatePagesFilter() = runBlocking {
        val repo = stub.repository()
        // The calls differ only in their last argument. The first returns 4 and 1 and is not last,
        // and the second returns 2 and 3 and is last.
        val (first, firstLast) = ok(repo.fetchCate(1, 0, 2, 1, 1))
        val (second, secondLast) = ok(repo.fetchCate(1, 0, 2, 1, 2))
        assertEquals(listOf(4, 1), first.map { it.id })
        assertFalse(firstLast)
        assertEquals(listOf(2, 3), second.map { it.id })
        assertTrue(secondLast)
        assertEquals(listOf(4), ok(repo.fetchCate(1, 2, 1, 0, 1)).first.map { it.id })
        // The favourites ranking orders the seed as 2, 4, 1, 3.
        assertEquals(listOf(2, 4, 1, 3), ok(repo.fetchRank(1, 1)).mostFavorites.map { it.id })
        assertEquals(listOf(1), ok(repo.fetchUpdatePage(0, "recommend", 1)).first.map { it.id })
    }

    @Test
    fun searchSuggestAndHotWordsFallBackToEmptyWithoutAServer() = runBlocking {
        val repo = stub.repository()
        assertEquals(listOf(102), ok(repo.search("城南", 0, 1, 2)).first.map { it.id })
        // Suggestions return a plain list, not an ApiResult.
        assertEquals(listOf("星河旅人"), repo.suggest("星河", 1).map { it.title })
        assertTrue(repo.searchHot(1).isNotEmpty())
        // No origin has been found yet: every call fails, and these two turn that into empty lists.
        val offline = AppRepository(AppPreferences(ApplicationProvider.getApplicationContext()).apply { updateApiOrigin("") })
        assertTrue(offline.suggest("星河", 1).isEmpty())
        assertTrue(offline.searchHot(1).isEmpty())
        // search still reports the failure as ApiResult.Err.
        assertTrue(offline.search("星河", 0, 1, 1) is ApiResult.Err)
    }

    @Test
    fun favouritesAndHistoryAreReadAndRemovedWithTheirOwnSuccessCodes() = runBlocking {
        val repo = stub.repository()
        ok(repo.login("demo", "demo1234"))
        // The demo shelf starts with two updated works.
        assertEquals(2, ok(repo.fetchShelfUpdateCount()))
        val (shelf, last) = ok(repo.fetchFavorites(1, 1, updatesOnly = true))
        // Filtering to updates gives only work 1 on a single, last page.
        assertEquals(listOf(1), shelf.map { it.workId })
        assertTrue(last && shelf.single().hasUpdate)
        // Reading the updated work marks its update as seen and records the history row.
        ok(repo.fetchComicChapter(101, false))
        // Reading chapter 101 lowers the update count from 2 to 1.
        assertEquals(1, ok(repo.fetchShelfUpdateCount()))
        val history = ok(repo.fetchHistory(1, 0, 30)).single()
        assertEquals("第1话", history.lastHistoryTitle)
        assertTrue(repo.removeHistory(history.id) is ApiResult.Ok)
        assertTrue(ok(repo.fetchHistory(1, 0, 30)).isEmpty())
        // Removing the same history row a second time fails, because it no longer exists.
        assertTrue(repo.removeHistory(history.id) is ApiResult.Err)
        assertTrue(repo.removeFavorite(shelf.single().id) is ApiResult.Ok)
        assertTrue(ok(repo.fetchFavorites(1, 1)).first.isEmpty())
    }
}

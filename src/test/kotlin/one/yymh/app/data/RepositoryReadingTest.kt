package one.yymh.app.data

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
class RepositoryReadingTest {
    @get:Rule val stub = StubRule()

    @Test
    fun detailsCarryChaptersFreeFlagSubscriptionAndProgress() = runBlocking {
        val repo = stub.repository()
        ok(repo.login("demo", "demo1234"))
        val comic = ok(repo.fetchBookDetail(1))
        assertEquals(listOf(101, 102, 103, 104), comic.chapters.map { it.id })
        assertEquals(listOf(false, false, true, true), comic.chapters.map { it.isVip })
        assertEquals(listOf(true, true, false, false), comic.chapters.map { it.buy })
        assertTrue(comic.isSubscribed && !comic.xianmian && comic.isFeaturedComic)
        // Nothing has been read yet, so there is no history entry and the id is 0. Reading chapter
        // 102 below creates the entry that the next detail call returns.
        assertEquals(0, comic.continueChapterId)
        assertTrue(ok(repo.fetchBookDetail(3)).xianmian)
        ok(repo.fetchComicChapter(102, false))
        assertEquals(102, ok(repo.fetchBookDetail(1)).continueChapterId)
        // This asks for work 102, a novel, which is a different thing from chapter 102 of comic 1;
        // its chapters are 102 × 100 + 1 and + 2.
        val novel = ok(repo.fetchNovelDetail(102))
        assertTrue(novel.isNovel && !novel.isSubscribed)
        assertEquals(listOf(10201, 10202), novel.chapters.map { it.id })
        // Work 1 is a comic, so the novel endpoint's type check answers not found.
        assertTrue(repo.fetchNovelDetail(1) is ApiResult.Err)
    }

    @Test
    fun buyingAPricedChapterChargesOnceAndATooSmallBalanceIsRefused() = runBlocking {
        val repo = stub.repository()
        ok(repo.login("demo", "demo1234"))
        val locked = ok(repo.fetchComicChapter(103, false))
        assertTrue(locked.locked && locked.images.isEmpty())
        assertEquals(30, locked.price)
        // The starting balance of 100 minus chapter 103's price of 30 gives 70.
        assertEquals(70, ok(repo.buyChapter(103, false)))
        // The second buy finds the chapter already unlocked and returns the unchanged balance, so
        // nothing is charged twice.
        assertEquals(70, ok(repo.buyChapter(103, false)))
        assertFalse(ok(repo.fetchComicChapter(103, false)).locked)
        // 10103 is chapter 3 of novel 101, bought through the novel route: 70 − 20 = 50.
        assertEquals(50, ok(repo.buyChapter(10103, true)))
        assertEquals(30, ok(repo.buyChapter(203, false)))
        assertEquals(15, ok(repo.buyChapter(403, false)))
        assertEquals("书币不足，请先充值", (repo.buyChapter(104, false) as ApiResult.Err).message)
        assertTrue(ok(repo.fetchComicChapter(104, false)).locked)
        val records = ok(repo.fetchConsumeRecords(1)).first
        // Each purchase is inserted at the head of the consume list, so records come newest first;
        // type 2 marks the novel purchase.
        assertEquals(listOf(403, 203, 10103, 103), records.map { it.capterId })
        assertEquals(listOf(1, 1, 2, 1), records.map { it.type })
    }

    @Test
    fun autoBuyUnlocksALockedChapterWhileReading() = runBlocking {
        val repo = stub.repository()
        ok(repo.login("demo", "demo1234"))
        val chapter = ok(repo.fetchComicChapter(403, true))
        assertFalse(chapter.locked)
        assertEquals(4, chapter.images.size)
        assertEquals(85, chapter.userScore)
        assertEquals(85, ok(repo.fetchProfile()).first.score)
    }

    @Test
    fun theBookshelfToggleAndACommentWithStars() = runBlocking {
        val repo = stub.repository()
        stub.register(repo, "reader4")
        // The toggle returns true when it adds the work and false when it removes it.
        assertTrue(ok(repo.toggleSubscribe(2, false)))
        assertEquals(listOf(2), ok(repo.fetchFavorites(1, 1)).first.map { it.workId })
        assertFalse(ok(repo.toggleSubscribe(2, false)))
        assertTrue(ok(repo.fetchFavorites(1, 1)).first.isEmpty())
        // Content is trimmed before the empty check, so spaces alone are refused; a score of 4
        // lies within the allowed 1 to 5.
        assertEquals("请填写评论内容", (repo.addComment(2, "  ", 4) as ApiResult.Err).message)
        assertTrue(repo.addComment(2, "好看！", 4) is ApiResult.Ok)
        val comment = ok(repo.fetchBookDetail(2)).comments.single()
        assertEquals("reader4" to 4, comment.username to comment.score)
        // An empty keyword matches every comment, because every string contains the empty string.
        assertEquals("好看！", ok(repo.fetchComments(2, "", 1)).first.single().content)
    }
}

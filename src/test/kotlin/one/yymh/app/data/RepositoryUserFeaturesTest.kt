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
class RepositoryUserFeaturesTest {
    @get:Rule val stub = StubRule()

    @Test
    fun signInOnceADayWithStreakAndGoldAndInviteRecords() = runBlocking {
        val repo = stub.repository()
        ok(repo.login("demo", "demo1234"))
        assertFalse(ok(repo.fetchTaskCenter()).signedToday)
        // The first sign of the day starts a streak of 1 and pays only the base reward, since no
        // 7-, 15- or 50-day bonus applies.
        assertEquals("签到成功，获得 10 书币（连续 1 天）", ok(repo.dailySign()))
        // A second sign on the same day is answered as already signed and pays nothing.
        assertEquals("今日已签到", ok(repo.dailySign()))
        val task = ok(repo.fetchTaskCenter())
        assertTrue(task.signedToday && task.signDays.last().signed)
        // Balance 100 + 10 = 110, with a streak of 1.
        assertEquals(110 to 1, task.score to task.lxqd)
        assertEquals(listOf("小鹿" to 50), ok(repo.fetchInviteRecords()).map { it.inviteMemberName to it.score })
    }

    @Test
    fun anOrderStaysUnpaidAndTheLuckyDrawNeedsARechargeToday() = runBlocking {
        val repo = stub.repository()
        ok(repo.login("demo", "demo1234"))
        val (packages, user) = ok(repo.fetchPayPackages())
        assertEquals(100, user.score)
        val order = ok(repo.createPayOrder(packages.first().id, 1))
        assertTrue(order.formHtml.contains("id=\"epayForm\"") && order.supportsRetry)
        // Retrying with an unpaid order of the same user reissues that order rather than creating
        // a new one.
        assertEquals(order.number, ok(repo.createPayOrder(packages.first().id, 1, order.number)).number)
        assertTrue(repo.createPayOrder(packages.first().id, 1, "NO-SUCH-ORDER") is ApiResult.Err)
        // Creating orders never changes the balance, because billing leaves every order unpaid.
        assertEquals(100, ok(repo.fetchProfile()).first.score)

        val info = ok(repo.fetchLuckyInfo())
        // Eligibility adds up today's paid orders of the pool's kind, and none is paid yet.
        assertFalse(info.coinPool.eligible)
        assertTrue(repo.drawLucky("coin") is ApiResult.Err)
        // Test-only: the billing stand-in never pays, so the test marks its own order paid.
        stub.api.billing.orders.getValue(order.number).paid = true
        assertTrue(ok(repo.fetchLuckyInfo()).coinPool.eligible)
        assertTrue(repo.drawLucky("coin") is ApiResult.Ok)
        // Each user may draw once per pool per day.
        assertEquals("今日已抽奖，明天再来", (repo.drawLucky("coin") as ApiResult.Err).message)
        assertTrue(ok(repo.fetchLuckyInfo()).coinPool.drawn)
        // The VIP pool counts only VIP-kind orders, so the coin order does not make it eligible.
        assertFalse(ok(repo.fetchLuckyInfo()).vipPool.eligible)
    }

    @Test
    fun feedbackWithAndWithoutAnImageIsListedBack() = runBlocking {
        val repo = stub.repository()
        stub.register(repo, "reader5")
        // Content is trimmed first, so a single space counts as empty.
        assertEquals("请填写反馈内容", (repo.submitFeedback(" ", "qq 123") as ApiResult.Err).message)
        assertTrue(repo.submitFeedback("第二话加载很慢，请看看", "qq 123") is ApiResult.Ok)
        val picture = FeedbackAttachment(byteArrayOf(1, 2, 3), "image/png", "png")
        assertTrue(repo.submitFeedback("截图里的按钮点不动", "", picture) is ApiResult.Ok)
        val listed = ok(repo.fetchFeedbacks())
        // Feedback is listed by descending id, so the latest entry comes first.
        assertEquals(listOf("截图里的按钮点不动", "第二话加载很慢，请看看"), listed.map { it.content })
        // Only the entry with a picture gets an upload URL; the text-only entry has an empty
        // image.
        assertTrue(listed.first().image.startsWith("https://cdn.example/upload/") && listed.last().image.isEmpty())
    }

    @Test
    fun noticesPageAndTheirDetail() = runBlocking {
        val repo = stub.repository()
        // Notices need no login, and they are sorted by descending id.
        val (notices, last) = ok(repo.fetchNotices(1))
        assertEquals(listOf(2, 1), notices.map { it.id })
        // Both notices fit on the first page of 10, so it is also the last page.
        assertTrue(last)
        assertEquals("充值活动说明", ok(repo.fetchNoticeDetail(2)).title)
        assertTrue(ok(repo.fetchNoticeDetail(2)).plainContent.contains("幸运抽奖"))
        // An id the seed lacks is answered as not found.
        assertTrue(repo.fetchNoticeDetail(99) is ApiResult.Err)
    }
}

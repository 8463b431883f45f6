/*
 * Drives the home, notice, search, category, ranking and update screens through AppRule's helpers
 * against StubApi's seeded works. Each test taps labels and waits for texts in a fixed order, so
 * every tap relies on the screen that the previous wait confirmed. Where a screen should persist
 * something, the test reads AppPreferences afterwards. The titles, labels and counts asserted here
 * come from the seed, so changing the seed means changing these strings.
 */
package one.yymh.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import one.yymh.app.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home, notices, search, category, ranking and update pages, as a signed-in reader uses them. */
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets its own AppRule.
     */
    @get:Rule val app = AppRule(signedInAs = "demo")

    /**
     * True when some merged node carries both the rank label and the title, meaning they sit on
     * one card. It returns a Boolean instead of asserting, so it can also serve as a waitUntil
     * condition.
     */
    private fun rankCard(rank: String, title: String) =
        app.compose.onAllNodes(hasText(rank) and hasText(title)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeFeedShufflesSwitchesItsRankingAndOpensABanner() {
        app.waitFor("精品合辑")
        app.tap("换一批")
        app.waitFor("星河旅人")
        app.node("销量榜")
        assertTrue(rankCard("NO.1", "龙骨地图"))
        app.tap("收藏榜")
        // The first rank card is now the most favourited work.
        app.compose.waitUntil(10_000) { rankCard("NO.1", "夏日便利店") }
        // A lazily built row may not have composed this banner yet. The first scrollable container
        // is scrolled until a node with that description exists, because clicking before then
        // would find no node.
        app.compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasContentDescription("星河旅人 连载中"))
        app.compose.onNodeWithContentDescription("星河旅人 连载中").performClick()
        // The work's description is longer than this phrase, so it is matched as a substring.
        app.waitFor("少年驾驶旧飞船穿越星河", substring = true)
    }

    @Test
    fun announcementsClearTheDotAndShowANoticeAndAFeedbackReply() {
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext())
        // Nothing has been read before the notice list opens. Afterwards the same instance reports
        // 2, so the value is stored as soon as the list shows, before any notice is tapped.
        assertEquals(0, prefs.readNoticeId)
        app.compose.onNodeWithContentDescription("通知公告").performClick()
        app.waitFor("充值活动说明")
        assertEquals(2, prefs.readNoticeId)
        app.waitFor("客服回复了你的反馈")
        app.tap("充值活动说明")
        app.waitFor("每个奖池每天一次", substring = true)
    }

    @Test
    fun searchWithHotWordsSuggestionsAndHistory() {
        app.compose.onNodeWithContentDescription("搜索").performClick()
        app.waitFor("搜索热词")
        app.type("搜索作品名称", "龙骨")
        app.waitFor("龙骨地图")
        app.tap("龙骨地图")
        app.waitFor("搜索结果")
        app.waitFor("一张画在龙骨上的地图，通往失落之城。")
        // Picking a suggestion alone records exactly one history entry, and it is the chosen
        // title.
        assertEquals(listOf("龙骨地图"), AppPreferences(ApplicationProvider.getApplicationContext()).searchHistory)
        // The field is now found by the text it holds, which the suggestion step put there, not by
        // its hint.
        app.type("龙骨", "没有这部")
        app.tap("搜索")
        app.waitFor("未找到相关作品")
    }

    @Test
    fun eachTabThenCategoryPagesRankingListsAndUpdatePages() {
        app.tap("我的漫画")
        app.waitFor("收藏的漫画与阅读足迹，都在这里")
        app.tap("账号")
        app.waitFor("书币余额：100")
        app.tap("分类")
        app.waitFor("放学后的屋顶")
        // The chip that is already selected loads the first page again.
        app.tap("全部")
        app.waitFor("放学后的屋顶")
        // Only the first page is loaded, so a work from the next page stays absent until 加载更多 is
        // tapped.
        assertFalse(app.exists("龙骨地图"))
        app.tap("加载更多")
        app.waitFor("龙骨地图")
        // After the second page the list reports its end.
        app.waitFor("已经到底了")
        app.tap("推荐")
        app.tap("排行")
        app.waitFor("全站排行榜")
        app.tap("收藏榜")
        app.waitFor("夏日便利店")
        app.back()
        app.node("更多").performClick()
        app.waitFor("今日更新")
        app.waitFor("星河旅人")
        // The end marker is already present once the update page shows, so this is checked once
        // rather than waited for.
        assertTrue(app.exists("数据到底"))
    }
}

/*
 * Exercises a work's detail page, the comic reader and the novel reader for the demo reader. The
 * rule turns comic auto-buy off before the app starts, so locked chapters stop at a paywall.
 * openComic brings every comic test to the 星河旅人 detail page. Coin amounts follow from a balance of
 * 100 and chapter prices of 30 for the comic and 20 for the novel.
 */
package one.yymh.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import one.yymh.app.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Work details and both readers, for the demo reader (100 coins) with auto-buy off. */
@RunWith(RobolectricTestRunner::class)
class ReadingJobsTest {
    /**
     * A getter, so each read builds a new AppPreferences over the current application context
     * rather than holding one instance.
     */
    private val prefs get() = AppPreferences(ApplicationProvider.getApplicationContext())
    /**
     * The setting is written in beforeStart, ahead of the app's start, so the reader sees auto-buy
     * off from its first screen.
     */
    @get:Rule val app = AppRule(signedInAs = "demo", beforeStart = { prefs.comicAutoBuy = false })

    private fun openComic() {
        app.tap("星河旅人")
        app.waitFor("少年驾驶旧飞船穿越星河，寻找失散的家人。")
    }

    @Test
    fun comicDetailShelfToggleCommentRelatedWorkAndCatalog() {
        openComic()
        // The work starts on the shelf. Tapping the label removes it and shows the subscribe
        // label, and tapping that adds it back.
        app.tap("已加入书架")
        app.waitFor("订阅追更")
        app.tap("订阅追更")
        app.waitFor("已加入书架")
        app.tap("写评论")
        app.tap("发布")
        app.waitFor("请填写评论内容")
        app.type("说说你的看法", "画面很棒")
        app.compose.onAllNodes(hasContentDescription("第 3 颗星"))[0].performClick()
        app.tap("发布")
        app.waitFor("评论发布成功")
        app.tap("目录")
        app.waitFor("共 4 话")
        app.waitFor("30 币")
        app.tap("第2话")
        app.waitFor("星河旅人 · 第2话")
        app.back()
        app.tap("龙骨地图")
        app.waitFor("一张画在龙骨上的地图，通往失落之城。")
    }

    @Test
    fun comicChapterPagesABoughtLockedChapterAndTheInviteLink() {
        openComic()
        app.tap("目录")
        app.tap("第3话")
        app.waitFor("付费章节 · 需 30 书币")
        app.waitFor("当前余额：100 书币 · 购买后永久阅读")
        // Buying spends 30 of 100 coins, so the next locked chapter shows 70.
        app.tap("先看付费区 · 书币购买")
        app.gone("付费章节 · 需 30 书币")
        // The bought chapter's pages load asynchronously, so the test waits for the third page's
        // description.
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithContentDescription("第 3 页").fetchSemanticsNodes().isNotEmpty() }
        app.tap("下一话")
        app.waitFor("星河旅人 · 第4话")
        app.waitFor("当前余额：70 书币 · 购买后永久阅读")
        app.compose.onAllNodes(hasContentDescription("更多"))[0].performClick()
        app.tap("分享邀请链接")
        app.compose.waitUntil(10_000) { shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null }
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://api.example/?invite="))
    }

    @Test
    fun novelChapterFontSizeAndUnlockingALockedChapter() {
        app.tap("分类")
        app.tap("轻小说")
        app.tap("剑落长安")
        app.tap("开始阅读")
        app.waitFor("剑落长安·第1章，第 1 段。夜色渐深，故事仍在继续。", substring = true)
        app.tap("设置")
        app.tap("A+")
        app.waitFor("字号 20")
        // The A+ step is persisted straight away, with the same value the settings panel shows.
        assertEquals(20, prefs.novelFontSize)
        app.tap("完成")
        app.tap("下一章")
        // Two chapter steps from chapter 1 reach chapter 3, which is locked at 20 coins.
        app.tap("下一章")
        app.waitFor("付费章节 · 需 20 书币")
        app.tap("解锁本章")
        app.waitFor("剑落长安·第3章，第 1 段。夜色渐深，故事仍在继续。", substring = true)
    }
}

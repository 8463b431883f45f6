/*
 * Covers the signed-in reader's own pages: shelf and reading history, the task centre, recharge
 * and the lucky draw, spending records, feedback with a picture, and the drama channel. Tests
 * mostly go through AppRule's UI helpers. Where the UI cannot finish a step, they reach into
 * app.stub: the billing orders map is read and its order is marked paid, and the repository from
 * StubRule is used to buy a chapter directly. TestImages and the resolver's registered stream
 * together serve the picture that the feedback form's picker returns.
 */
package one.yymh.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import one.yymh.app.stubs.Pictures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Names the type of the picture the feedback picker returns (content://test.images/shot.png). */
class TestImages : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every URI is reported as a PNG. The picture bytes come from the stream registered on the
     * resolver in the feedback test, so query returns null and insert, delete and update change
     * nothing.
     */
    override fun getType(uri: Uri) = "image/png"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/** The shelf, task centre, recharge, lucky draw, records, feedback and drama, for the demo reader. */
@RunWith(RobolectricTestRunner::class)
class MemberJobsTest {
    @get:Rule val app = AppRule(signedInAs = "demo")

    @Test
    fun bookshelfUpdatesOnlyHistoryAndRemoving() {
        app.tap("我的漫画")
        app.waitFor("星河旅人")
        app.waitFor("今天更新")
        // Switches the first toggleable control on the shelf. 星河旅人 must still be listed
        // afterwards.
        app.compose.onAllNodes(isToggleable())[0].performClick()
        app.waitFor("星河旅人")
        app.compose.onAllNodesWithContentDescription("星河旅人")[0].performClick()
        app.tap("开始阅读")
        app.waitFor("星河旅人 · 第1话")
        app.back()
        app.back()
        app.tap("阅读记录")
        app.waitFor("星河旅人")
        app.tap("移除")
        app.waitFor("还没有阅读记录")
        app.tap("我的书架")
        app.waitFor("今天更新")
        app.tap("移除")
        // Removing the shelf entry drops both its update label and the work itself.
        app.gone("今天更新")
        assertFalse(app.exists("星河旅人"))
    }

    @Test
    fun dailySignInAndInvites() {
        app.tap("账号")
        app.tap("任务中心")
        app.tap("立即签到")
        app.waitFor("签到成功，获得 10 书币（连续 1 天）")
        app.waitFor("今日已签到")
        app.waitFor("小鹿")
        app.tap("复制邀请链接")
        app.waitFor("邀请链接已复制")
    }

    @Test
    fun rechargeLeavesTheOrderUnpaidAndTheLuckyDrawOpensAfterAPaidOne() {
        app.tap("幸运")
        app.tap("去充值")
        app.waitFor("充值中心")
        app.tap("立即支付")
        app.tap("支付宝")
        app.waitFor("订单号", substring = true)
        // The payment step creates exactly one order, and it is still unpaid.
        val order = app.stub.api.billing.orders.values.single()
        assertFalse(order.paid)
        app.back()
        app.back()
        app.tap("账号")
        // The balance stays 100 because the order was never paid.
        app.waitFor("书币余额：100")
        // Test-only: the billing stand-in never pays, so the test marks its own order paid.
        order.paid = true
        app.tap("推荐")
        app.tap("幸运")
        app.tap("立即抽奖")
        app.waitFor("今日已抽")
        // The draw succeeds against the order marked paid and adds no further order.
        assertEquals(1, app.stub.api.billing.orders.size)
    }

    @Test
    fun aConsumeRecordOpensItsChapter() {
        val repo = app.stub.repository()
        // The chapter is bought outside the UI with a repository built like the app's. Chapter 103
        // costs 30 and opens as 第3话, which is what the record shows and opens.
        runBlocking { ok(repo.buyChapter(103, false)) }
        app.tap("账号")
        app.tap("消费记录")
        app.waitFor("−30")
        app.tap("星河旅人")
        app.waitFor("星河旅人 · 第3话")
    }

    @Test
    fun feedbackWithAPictureIsListedAndTheDramaChannelOpens() {
        // Registers TestImages under the test.images authority, so the picture URI has a provider
        // answering getType.
        Robolectric.setupContentProvider(TestImages::class.java, "test.images")
        val shot = Uri.parse("content://test.images/shot.png")
        // Serves the placeholder picture's bytes whenever the app opens the picture URI.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
            .registerInputStream(shot, Pictures.placeholder("shot").inputStream())
        app.tap("账号")
        app.tap("意见反馈")
        app.type("选填，方便客服联系你", "qq 10001")
        app.type("请描述遇到的问题，至少 10 个字", "阅读器翻页时偶尔会卡住不动")
        app.node("添加截图")
        // The add-screenshot control is found by the label of its click action rather than by any
        // text. The first match is clicked.
        app.compose.onAllNodes(SemanticsMatcher("picks a picture") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "添加截图" })[0].performClick()
        val activity = app.compose.activity
        // Robolectric records the picker launch instead of showing it. The captured request is
        // then answered with RESULT_OK and the picture URI, as a picker would.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(shot))
        // This hint appears only once the chosen picture is previewed.
        app.waitFor("点击预览图可更换")
        app.tap("提交反馈")
        app.waitFor("反馈已提交，我们会尽快处理")
        app.waitFor("阅读器翻页时偶尔会卡住不动")
        app.waitFor("已附截图")
        app.back()
        app.tap("推荐")
        app.tap("短剧")
        app.waitFor("短剧频道")
        app.back()
        app.waitFor("精品合辑")
    }
}

package one.yymh.app

import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import one.yymh.app.data.AppStatsReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    // Each start of the app is a new process; the test JVM keeps the reporter, so it starts it
    // afresh: not started, no upload left from an earlier test, and no pooled connection to that
    // test's closed server.
    private val coldStart = object : ExternalResource() {
        override fun before() {
            fun field(name: String) = AppStatsReporter::class.java.getDeclaredField(name).apply { isAccessible = true }
            field("started").setBoolean(AppStatsReporter, false)
            (field("upload").get(AppStatsReporter) as Job?)?.cancel()
            field("upload").set(AppStatsReporter, null)
            (field("client").get(AppStatsReporter) as OkHttpClient).connectionPool.evictAll()
        }
    }
    val app = AppRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(coldStart).around(app)

    @Test
    fun theHomeTabWithTheSeedAndOneInstallAndOpenPing() {
        app.waitFor("星河旅人")
        assertTrue(listOf("精品合辑", "推荐", "分类", "我的漫画", "账号").all { app.exists(it) })
        app.compose.waitUntil(10_000) { app.stub.api.stats["open"] == 1 }
        assertEquals(mapOf("install" to 1, "open" to 1), app.stub.api.stats)
    }
}

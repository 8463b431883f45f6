package one.yymh.app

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
    // Each start of the app is a new process; the test JVM keeps the reporter, so it starts it afresh.
    private val coldStart = object : ExternalResource() {
        override fun before() = AppStatsReporter::class.java.getDeclaredField("started").run {
            isAccessible = true
            setBoolean(AppStatsReporter, false)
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

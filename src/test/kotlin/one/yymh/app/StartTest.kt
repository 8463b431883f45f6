package one.yymh.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Native graphics also gives this class a sandbox of its own, so the app's statistics start afresh.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val app = AppRule(holdStartup = true)

    @Test
    fun startupScreenThenHomeThenEachTabAndOneInstallAndOpenPing() {
        assertTrue(app.sawStartupScreen)
        app.waitFor("星河旅人")
        app.waitFor("精品合辑")
        val decor = app.compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        app.tap("分类")
        app.waitFor("类型")
        app.tap("我的漫画")
        app.waitFor("登录后即可同步云端书架与阅读记录")
        app.tap("账号")
        app.waitFor("登录 / 注册")
        app.tap("推荐")
        app.waitFor("星河旅人")

        app.compose.waitUntil(10_000) { app.stub.api.stats["open"] == 1 }
        assertEquals(mapOf("install" to 1, "open" to 1), app.stub.api.stats)
    }
}

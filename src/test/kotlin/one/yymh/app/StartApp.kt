/*
 * Launches MainActivity under Robolectric with StubRule's server running and reports what the
 * screen shows. A polling loop prints every changed list of on-screen texts and clicks 稍后再说 once
 * it appears. The loop runs for at most 30 seconds, and the screenshot is taken either way. Native
 * graphics mode is set so that drawing the decor view produces real pixels.
 */
package one.yymh.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the README says (mvn -B test -Dtest=StartApp): the API replacement, then
 * MainActivity under Robolectric. It prints the texts on screen whenever they change, closes the
 * update prompt as a user would, and saves a screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val stub = StubRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * StubRule is the outer rule, so the server is up before the activity launches and is closed
     * only after the activity rule finishes.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Depth-first: a node's own text values come first, then its children's in order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    /**
     * Each window has its own root, so a dialog's texts are collected along with the main
     * screen's. The unmerged tree keeps every separate text.
     */
    private fun screen() = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)

    @Test
    fun start() {
        var shown = emptyList<String>()
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            val now = screen()
            // Printing only on change keeps the log to one line per distinct screen over the 200
            // ms polls.
            if (now != shown) println("[screen] " + now.joinToString(" | ").also { shown = now })
            if ("稍后再说" in now) {
                compose.onAllNodesWithText("稍后再说")[0].performClick()
                compose.waitForIdle()
                // The screen is printed once more after the click and idle wait, so the log shows
                // the state behind the prompt.
                println("[screen] " + screen().joinToString(" | "))
                break
            }
            Thread.sleep(200)
        }
        val decor = compose.activity.window.decorView
        // Sized to the decor view's laid-out size, so the screenshot covers the whole window.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[screen] screenshot ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
    }
}

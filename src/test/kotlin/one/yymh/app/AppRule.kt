package one.yymh.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * MainActivity against the API replacement, as a user drives it: the replacement starts first,
 * the account named by [signedInAs] (if any) signs in through the app's repository, then the app
 * starts and the home tab is waited for.
 */
class AppRule(
    private val signedInAs: String? = null,
    private val password: String = "demo1234",
    private val dismissUpdate: Boolean = true,
    private val beforeStart: () -> Unit = {},
) : TestRule {
    val stub = StubRule()
    // Effects resume on the main thread after network calls, as they do in the app.
    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val signIn = object : ExternalResource() {
        override fun before() {
            beforeStart()
            if (signedInAs == null) return
            val repo = stub.repository()
            runBlocking { ok(repo.login(signedInAs, password)) }
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(stub).around(signIn).around(compose).apply(object : Statement() {
            override fun evaluate() {
                waitFor("推荐")
                // The replacement offers a newer version, so the update prompt opens on every start.
                waitFor("稍后再说")
                if (dismissUpdate) tap("稍后再说")
                base.evaluate()
            }
        }, description)

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun gone(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    /** The first node showing this text, scrolling a list to it when it is not composed yet. */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(20_000) {
            exists(text, substring) || compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring)) }.isSuccess
            }
        }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    /**
     * Taps the control showing this text (a control before a plain label with the same text). A list can
     * still move while its pictures load, taking the control away again, so finding and tapping repeat.
     */
    fun tap(text: String, substring: Boolean = false) {
        compose.waitUntil(20_000) {
            runCatching {
                val node = node(text, substring)
                val controls = compose.onAllNodes(hasText(text, substring) and hasClickAction())
                (if (controls.fetchSemanticsNodes().isNotEmpty()) controls[0] else node).performClick()
            }.isSuccess
        }
        compose.waitForIdle()
    }

    /** Types into the text field that shows this placeholder (or holds this text). */
    fun type(field: String, value: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction() and hasText(field, substring = true))[0].performTextReplacement(value)
        compose.waitForIdle()
    }

    /** Types into the index-th text field on screen (for fields whose text is hidden, like passwords). */
    fun field(index: Int, value: String) {
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)
        compose.waitForIdle()
    }

    /** The answer of the captcha on screen, read from the replacement. */
    fun captcha(): String {
        compose.waitUntil(10_000) { stub.api.lastCaptchaAnswer() != null }
        return stub.api.lastCaptchaAnswer()!!
    }

    /** Goes back, as the system back button does. */
    fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    fun exists(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

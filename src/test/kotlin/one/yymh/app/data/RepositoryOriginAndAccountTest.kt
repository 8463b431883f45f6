/*
 * Covers AppRepository's origin discovery, bootstrap and account calls against StubRule's server.
 * Account steps get captcha answers and mailed codes from StubApi, so tests can complete them
 * without UI. Each test checks both the success path and the refusal it guards, and later steps
 * depend on the session state that earlier steps leave behind.
 */
package one.yymh.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import one.yymh.app.StubRule
import one.yymh.app.ok
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryOriginAndAccountTest {
    @get:Rule val stub = StubRule()

    @Test
    fun originIsFoundThroughTheEntryFileAndBootstrapCarriesTheSeed() = runBlocking {
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext())
        // A new repository is built here instead of using stub.repository(), which would already
        // have refreshed the origin.
        val repo = AppRepository(prefs)
        // refreshApiOrigin reports true and writes the found origin into preferences.
        assertTrue(repo.refreshApiOrigin())
        assertEquals("https://api.example/", prefs.siteBaseUrl)
        val site = ok(repo.bootstrap())
        assertEquals("歪歪漫画", site.siteName)
        assertEquals(listOf("恋爱", "冒险", "校园"), site.comicTicais.map { it.name })
        // Nobody has signed in, so bootstrap carries no user.
        assertEquals(null, site.user)
    }

    @Test
    fun registerThenSignInShowsTheUserAndAWrongPasswordIsRefused() = runBlocking {
        val repo = stub.repository()
        stub.register(repo, "reader1")
        // StubRule.register leaves the new account signed in, so the test signs out first.
        repo.logout()
        assertEquals("用户名或密码错误", (repo.login("reader1", "wrong-pass") as ApiResult.Err).message)
        assertEquals("reader1", ok(repo.login("reader1", "secret123")).username)
        // After a successful login, bootstrap carries the signed-in user.
        assertNotNull(ok(repo.bootstrap()).user)
    }

    @Test
    fun registerNeedsTheCaptchaAnswerOnceAndRefusesATakenName() = runBlocking {
        val repo = stub.repository()
        val captcha = ok(repo.fetchCaptcha())
        val answer = stub.api.captchaAnswer(captcha.key)!!
        // Adds one to the answer and keeps four digits, so it always differs: 0042 gives 0043, and
        // 9999 gives 10000, which is cut to 0000.
        val wrong = (answer.toInt() + 1).toString().padStart(4, '0').takeLast(4)
        assertEquals("验证码错误", (repo.register("reader2", "secret123", "secret123", captcha.key, wrong) as ApiResult.Err).message)
        // The captcha was used up by the failed attempt.
        assertEquals("验证码错误", (repo.register("reader2", "secret123", "secret123", captcha.key, answer) as ApiResult.Err).message)
        val next = ok(repo.fetchCaptcha())
        // With a fresh captcha, a name that already exists is refused with its own message.
        assertEquals("用户名已存在", (repo.register("demo", "secret123", "secret123", next.key, stub.api.captchaAnswer(next.key)!!) as ApiResult.Err).message)
    }

    @Test
    fun aResetCodeWorksOnceAndAPasswordChangeDropsTheSession() = runBlocking {
        val repo = stub.repository()
        val captcha = ok(repo.fetchCaptcha())
        assertTrue(repo.forgotPasswordSend("demo@api.example", "demo", captcha.key, stub.api.captchaAnswer(captcha.key)!!) is ApiResult.Ok)
        val code = stub.api.mail.lastCode("demo@api.example")!!
        assertTrue(repo.forgotPasswordReset("demo@api.example", "demo", code, "newpass1", "newpass1") is ApiResult.Ok)
        // The same reset code fails the second time.
        assertTrue(repo.forgotPasswordReset("demo@api.example", "demo", code, "newpass2", "newpass2") is ApiResult.Err)
        assertTrue(repo.login("demo", "newpass1") is ApiResult.Ok)

        val next = ok(repo.fetchCaptcha())
        assertTrue(repo.changePassword("newpass1", "newpass3", "newpass3", next.key, stub.api.captchaAnswer(next.key)!!) is ApiResult.Ok)
        // Changing the password signs the repository out, so bootstrap has no user until the next
        // login.
        assertEquals(null, ok(repo.bootstrap()).user)
        assertTrue(repo.login("demo", "newpass3") is ApiResult.Ok)
    }

    @Test
    fun bindingAnEmailNeedsTheCodeSentAndTheThemeComesBack() = runBlocking {
        val repo = stub.repository()
        stub.register(repo, "reader3")
        // A new account has an empty invite URL until an email is bound, and a non-blank one
        // afterwards.
        assertEquals("", ok(repo.fetchInviteUrl()))
        assertTrue(repo.sendBindEmailCode("r3@mail.example") is ApiResult.Ok)
        // A wrong code is refused, and the mailed code is still accepted afterwards.
        assertEquals("验证码错误", (repo.bindEmailSubmit("r3@mail.example", "000000x") as ApiResult.Err).message)
        assertTrue(repo.bindEmailSubmit("r3@mail.example", stub.api.mail.lastCode("r3@mail.example")!!) is ApiResult.Ok)
        assertTrue(ok(repo.fetchInviteUrl()).isNotBlank())

        assertTrue(repo.saveTheme("color-theme-blue") is ApiResult.Ok)
        // The saved theme key comes back on the signed-in user in bootstrap.
        assertEquals("color-theme-blue", ok(repo.bootstrap()).user?.myui)
    }
}

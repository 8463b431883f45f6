/*
 * These tests drive the login, registration and recovery screens through AppRule against the stub
 * API, starting signed out. One test fails and then passes a login, signs out, and registers after
 * a deliberately wrong captcha. The other recovers the account name, then resets the password with
 * the mail code recorded by the stub and signs in with the new password.
 */
package one.yymh.app

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing in, registering, recovering an account, security and e-mail, from a signed-out start. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * The default AppRule signs no one in and dismisses the update prompt before each test body
     * runs.
     */
    @get:Rule val app = AppRule()

    private fun openLogin() {
        app.tap("账号")
        app.tap("登录 / 注册")
        app.waitFor("注册账号")
    }

    private fun signIn(name: String, password: String) {
        app.type("输入用户名", name)
        app.type("输入密码", password)
        app.tap("登录")
    }

    @Test
    fun signInWithAWrongThenTheRightPasswordAndRegister() {
        openLogin()
        signIn("demo", "nope1234")
        app.waitFor("用户名或密码错误")
        // The password field is addressed by index, because its masked text cannot be matched.
        app.field(1, "demo1234")
        app.tap("登录")
        app.waitFor("书币余额：100")
        app.tap("退出登录")
        app.waitFor("登录 / 注册")

        app.tap("登录 / 注册")
        app.tap("注册账号")
        app.type("输入用户名", "newbie")
        app.type("输入密码", "secret123")
        app.type("再次输入密码", "secret123")
        val answer = app.captcha()
        // The submitted captcha is always wrong but still four digits. An answer of 0123 becomes
        // 0124, and 9999 wraps to 0000.
        app.type("输入验证码", ((answer.toInt() + 1) % 10000).toString().padStart(4, '0'))
        app.tap("注册")
        app.waitFor("验证码错误")
        // The failed attempt makes the app fetch a new captcha. The test waits until the stub
        // holds a different answer, so the next read is not the old answer.
        app.compose.waitUntil(10_000) { app.stub.api.lastCaptchaAnswer() != null && app.stub.api.lastCaptchaAnswer() != answer }
        app.type("输入验证码", app.captcha())
        app.tap("注册")
        app.waitFor("newbie")
    }

    @Test
    fun recoverTheAccountNameAndResetThePassword() {
        openLogin()
        app.tap("忘记密码")
        app.tap("找回账号")
        app.type("绑定的邮箱", "demo@api.example")
        app.type("输入验证码", app.captcha())
        app.tap("发送到邮箱")
        app.waitFor("账号找回邮件已发送，请查收")

        app.tap("找回密码")
        app.type("用户名", "demo")
        app.type("输入验证码", app.captcha())
        app.tap("发送验证码")
        app.waitFor("验证码已发送，请查收邮件")
        // The stub records the mail it sends, so the code sent to this address can be read back
        // directly.
        app.type("邮件验证码", app.stub.api.mail.lastCode("demo@api.example")!!)
        app.type("新密码", "fresh1234")
        app.type("再次输入新密码", "fresh1234")
        app.tap("重置密码")
        app.waitFor("注册账号")
        signIn("demo", "fresh1234")
        app.waitFor("书币余额：100")
    }
}

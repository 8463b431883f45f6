/*
 * Walks the account page and the pages behind it as the demo reader: balance and VIP state,
 * customer service, theme, sign-out, email binding, and changing the account name and password.
 * Steps that need server-side secrets read them from app.stub: the last mailed code for an
 * address, and, via app.captcha(), a captcha answer. The second test chains its steps, so the
 * later sign-in depends on the name and password set just before it.
 */
package one.yymh.app

import androidx.test.core.app.ApplicationProvider
import one.yymh.app.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The personal centre and the account pages behind it, for the demo reader. */
@RunWith(RobolectricTestRunner::class)
class PersonalJobsTest {
    @get:Rule val app = AppRule(signedInAs = "demo")

    @Test
    fun balanceVipMenuCustomerServiceThemeAndSignOut() {
        app.tap("账号")
        app.waitFor("书币余额：100")
        app.waitFor("VIP：未开通")
        app.tap("联系客服")
        app.tap("邮箱联系")
        app.waitFor("service@api.example", substring = true)
        app.tap("关闭")
        app.tap("主题设置")
        app.tap("天空蓝")
        app.waitFor("✓ 天空蓝")
        app.waitFor("主题已保存")
        // Picking the theme persists its key in AppPreferences as well as showing the saved
        // message.
        assertEquals("color-theme-blue", AppPreferences(ApplicationProvider.getApplicationContext()).themeKey)
        app.back()
        app.tap("退出登录")
        app.waitFor("登录 / 注册")
    }

    @Test
    fun bindAnEmailThenChangeTheAccountNameAndThePassword() {
        app.tap("账号")
        app.tap("绑定邮箱")
        app.type("demo@api.example", "new@mail.example")
        app.tap("发送验证码")
        app.waitFor("验证码已发送，请查收邮件")
        app.type("邮件验证码", "000000")
        app.tap("确认更换")
        app.waitFor("验证码错误")
        // The code field, still holding the rejected code, is refilled with the code StubApi last
        // mailed to the new address.
        app.type("000000", app.stub.api.mail.lastCode("new@mail.example")!!)
        app.tap("确认更换")
        app.waitFor("邮箱绑定成功")
        app.back()

        app.tap("安全中心")
        app.tap("修改账号")
        app.type("当前密码", "demo1234")
        app.type("新用户名", "demo2")
        app.type("输入验证码", app.captcha())
        app.tap("确认修改")
        app.waitFor("账号已修改")
        app.tap("修改密码")
        // The current-password field is filled by position.
        app.field(0, "demo1234")
        app.type("新密码", "later1234")
        app.type("再次输入新密码", "later1234")
        app.type("输入验证码", app.captcha())
        app.tap("确认修改")
        // After the password change the login screen shows, and the renamed account signs in with
        // the new password. The balance remains 100.
        app.waitFor("注册账号")
        app.type("输入用户名", "demo2")
        app.type("输入密码", "later1234")
        app.tap("登录")
        app.waitFor("书币余额：100")
    }
}

package one.yymh.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.stubs.StubApi
import one.yymh.app.stubs.StubServer
import org.junit.rules.ExternalResource

/** Runs the API replacement for one test, with fresh state, on 127.0.0.1:443. */
class StubRule : ExternalResource() {
    private lateinit var server: StubServer
    val api: StubApi get() = server.api

    override fun before() {
        server = StubServer.start()
    }

    override fun after() = server.close()

    /** The app's repository, built as MainActivity builds it, after the origin is found. */
    fun repository(): AppRepository = AppRepository(AppPreferences(ApplicationProvider.getApplicationContext())).also {
        runBlocking { it.refreshApiOrigin() }
    }

    /** Registers a new account through the app's repository and leaves it signed in. */
    fun register(repo: AppRepository, name: String, password: String = "secret123") = runBlocking {
        val captcha = ok(repo.fetchCaptcha())
        ok(repo.register(name, password, password, captcha.key, api.captchaAnswer(captcha.key)!!))
    }
}

/** The data of a call that is expected to succeed. */
fun <T> ok(result: ApiResult<T>): T = (result as ApiResult.Ok).data

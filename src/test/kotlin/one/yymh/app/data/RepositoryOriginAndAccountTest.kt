package one.yymh.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import one.yymh.app.StubRule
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
        val repo = AppRepository(prefs)
        assertTrue(repo.refreshApiOrigin())
        assertEquals("https://api.example/", prefs.siteBaseUrl)
        val site = (repo.bootstrap() as ApiResult.Ok).data
        assertEquals("歪歪漫画", site.siteName)
        assertEquals(listOf("恋爱", "冒险", "校园"), site.comicTicais.map { it.name })
        assertEquals(null, site.user)
    }

    @Test
    fun registerThenSignInShowsTheUserAndAWrongPasswordIsRefused() = runBlocking {
        val repo = stub.repository()
        stub.register(repo, "reader1")
        repo.logout()
        assertEquals("用户名或密码错误", (repo.login("reader1", "wrong-pass") as ApiResult.Err).message)
        assertEquals("reader1", (repo.login("reader1", "secret123") as ApiResult.Ok).data.username)
        assertNotNull((repo.bootstrap() as ApiResult.Ok).data.user)
    }
}

/*
 * Checks that the update prompt refuses a corrupted download and sends a correct one to the system
 * installer. StubApi serves the package bytes, and the test swaps them between the two update
 * attempts.
 */
package one.yymh.app

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    /**
     * The prompt is kept open for this test.
     */
    @get:Rule val app = AppRule(dismissUpdate = false)

    @Test
    fun aDamagedDownloadIsRefusedAndTheRightOneGoesToTheInstaller() {
        app.waitFor("发现新版本 1.1.0")
        val original = app.stub.api.updatePackage
        // Dropping the last byte gives a package that fails the app's check.
        app.stub.api.updatePackage = original.copyOf(original.size - 1)
        app.tap("立即更新")
        app.waitFor("安装包校验失败，请重新下载")

        app.stub.api.updatePackage = original
        app.tap("立即更新")
        app.waitFor("下载已完成，请按系统提示确认安装。")
        // The installer launch is recorded by Robolectric rather than performed, so its action and
        // MIME type can be read.
        val install = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}

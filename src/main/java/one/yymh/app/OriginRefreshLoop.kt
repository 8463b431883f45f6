/*
 * Keeps the site bootstrap matched to the API origin: it forces an origin refresh, reloads the
 * bootstrap on a mismatch, then repeats every five minutes.
 */
package one.yymh.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import one.yymh.app.data.AppRepository
import one.yymh.app.data.SiteBootstrap

suspend fun originRefreshLoop(
    repo: AppRepository,
    bootstrapOrigin: MutableState<String>,
    bootstrap: MutableState<SiteBootstrap>,
    themeKey: MutableState<String>
) {
    repo.refreshApiOrigin(true)
    while (true) {
        // Reload the site bootstrap whenever the API origin moved away from the one it was loaded for.
        if (repo.baseUrl() != bootstrapOrigin.value) {
            loadBootstrap(repo, bootstrapOrigin, bootstrap, themeKey)
        }
        // 300,000 ms is five minutes. The loop never breaks, so it ends only by cancellation or a
        // thrown exception.
        delay(300_000L)
        repo.refreshApiOrigin(true)
    }
}

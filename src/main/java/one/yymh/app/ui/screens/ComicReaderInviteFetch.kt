/*
 * Fetches an invite link through the repository and turns the result into Compose state for the
 * reader's share flow, closing the menu on success.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository

internal class ComicReaderInviteFetch(
    private val repo: AppRepository,
    private val showReaderMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val showBindPrompt: androidx.compose.runtime.MutableState<Boolean>,
    private val shareUrl: androidx.compose.runtime.MutableState<String?>,
    private val menuMessage: androidx.compose.runtime.MutableState<String?>,
    private val shareLoading: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend fun fetch() {
        when (val r = repo.fetchInviteUrl()) {
            is ApiResult.Ok -> {
                showReaderMenu.value = false
                // A blank link opens the bind prompt instead of sharing, and shareUrl keeps its
                // previous value.
                if (r.data.isBlank()) showBindPrompt.value = true else shareUrl.value = r.data
            }
            is ApiResult.Err -> menuMessage.value = r.message
        }
        // This runs after either branch, so the loading flag clears on success and on error alike.
        shareLoading.value = false
    }
}

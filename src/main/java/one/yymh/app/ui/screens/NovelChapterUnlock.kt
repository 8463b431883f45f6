/*
 * Buys a novel chapter through the repository and, only when the purchase returns Ok, reloads that
 * chapter using the reader's shared state holders.
 */
package one.yymh.app.ui.screens

import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppPreferences
import one.yymh.app.data.AppRepository
import one.yymh.app.data.ChapterItem
import one.yymh.app.data.NovelChapterPayload

internal class NovelChapterUnlock(
    private val repo: AppRepository,
    private val payload: NovelChapterPayload,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val prefs: AppPreferences,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val payloadState: androidx.compose.runtime.MutableState<NovelChapterPayload?>,
    private val chapters: androidx.compose.runtime.MutableState<List<ChapterItem>>,
    private val readerCover: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun unlock() {
        // The second argument is always true, and an Err result is dropped without any state
        // change or message.
        when (repo.buyChapter(payload.id, true)) {
            is ApiResult.Ok -> loadChapter(
                scope, repo, prefs, loading, payloadState, chapters, readerCover, payload.id,
            )
            is ApiResult.Err -> Unit
        }
    }
}

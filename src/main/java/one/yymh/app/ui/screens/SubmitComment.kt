/*
 * Posts the current comment text and star rating for a work. On success it shows the returned
 * message and closes the dialog. On failure it shows the error and leaves the dialog open with its
 * input kept.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository

internal suspend fun submitComment(
    repo: AppRepository,
    workId: Int,
    content: MutableState<String>,
    rating: MutableIntState,
    toastMsg: MutableState<String?>,
    showCommentDialog: MutableState<Boolean>,
) {
    when (val result = repo.addComment(workId, content.value, rating.intValue)) {
        is ApiResult.Ok -> {
            toastMsg.value = result.data
            showCommentDialog.value = false
        }
        is ApiResult.Err -> toastMsg.value = result.message
    }
}

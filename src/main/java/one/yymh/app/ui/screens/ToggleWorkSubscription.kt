/*
 * Flips the subscription state of a work through the repository and writes the outcome back into
 * the detail and toast states.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.WorkDetail

internal suspend fun toggleWorkSubscription(
  repo: AppRepository,
  d: WorkDetail,
  isNovel: Boolean,
  detail: MutableState<WorkDetail?>,
  toastMsg: MutableState<String?>,
) {
  when (val result = repo.toggleSubscribe(d.id, isNovel)) {
    is ApiResult.Ok -> {
      // The new detail is a copy of the passed d with subscribe set from the result.
      detail.value = d.copy(isSubscribed = result.data)
      toastMsg.value = result.msg
    }
    is ApiResult.Err -> {
      // On failure detail is left unchanged and only the error message is shown.
      toastMsg.value = result.message
    }
  }
}

/*
 * Runs one login attempt: sets loading and clears the old message, calls the repository, then
 * passes the profile to onSuccess or shows the error text.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.UserProfile

suspend fun loginSubmit(
    repo: AppRepository,
    onSuccess: (UserProfile) -> Unit,
    loading: MutableState<Boolean>,
    msg: MutableState<String?>,
    username: MutableState<String>,
    password: MutableState<String>
) {
    loading.value = true; msg.value = null
    val result = repo.login(username.value, password.value)
    when (result) {
        is ApiResult.Ok -> onSuccess(result.data)
        is ApiResult.Err -> msg.value = result.message
    }
    // Reset on both branches, so the form is usable again after success or error.
    loading.value = false
}

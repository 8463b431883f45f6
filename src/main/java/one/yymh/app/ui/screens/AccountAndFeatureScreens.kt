/*
 * Saves the palette's key as the theme preference through the repository and shows the outcome
 * text in Compose state.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.theme.YymhPalette

/** 保存主题偏好，并把返回的数据或错误信息写入 msg */
suspend fun saveThemeAndReport(
    repo: AppRepository,
    palette: YymhPalette,
    msg: MutableState<String?>,
) {
    val key = palette.key
    // msg is overwritten on both branches, so an earlier message is always replaced once saveTheme
    // returns.
    msg.value = when (val r = repo.saveTheme(key)) {
        is ApiResult.Ok -> r.data
        else -> (r as ApiResult.Err).message
    }
}

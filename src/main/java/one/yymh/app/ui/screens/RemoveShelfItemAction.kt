/*
 * Removes one shelf item from favorites or history inside a coroutine. On success it calls
 * onShelfChanged, then resets the list only if the user is still viewing the same list.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.ShelfItem

internal class RemoveShelfItemAction(
    private val scope: CoroutineScope,
    private val mode: MutableIntState,
    private val isNovel: MutableState<Boolean>,
    private val repo: AppRepository,
    private val item: ShelfItem,
    private val onShelfChanged: () -> Unit,
    private val items: MutableState<List<ShelfItem>>,
    private val page: MutableIntState,
    private val reload: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val requestMode = readMode(mode)
        // Mode 0 counts as favorites and any other mode as history. The removal uses item.id, not
        // workId.
        val requestIsFav = requestMode == 0
        val requestNovel = readIsNovel(isNovel)
        // Mode and novel flag were read before launching, so they can be compared with the values
        // current after the request completes. A non-Ok result is ignored, with no callback and no
        // reset.
        scope.launch {
            val result = if (!requestIsFav) repo.removeHistory(item.id) else repo.removeFavorite(item.id)
            if (result is ApiResult.Ok) {
                onShelfChanged()
                // If the user switched tab or novel filter while the request ran, the newly shown
                // list is left untouched.
                val stillSameList = readMode(mode).let { it == 0 } == requestIsFav &&
                    readIsNovel(isNovel) == requestNovel
                if (stillSameList) resetList(items, page, reload)
            }
        }
    }
}

/*
 * Fetches one home rank list, caches it by key and shows it only if that rank is still selected.
 */
package one.yymh.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import one.yymh.app.data.ApiResult
import one.yymh.app.data.AppRepository
import one.yymh.app.data.WorkItem

/** 拉取榜单并写入缓存；若仍是当前榜单则更新列表。 */
internal suspend fun loadHomeRank(
    repo: AppRepository,
    key: String,
    rankCache: SnapshotStateMap<String, List<WorkItem>>,
    activeRank: MutableState<String>,
    rankBooks: MutableState<List<WorkItem>>,
) {
    val res = repo.fetchHomeRank(key)
    // A non-Ok result leaves both the cache and the shown list unchanged.
    if (res is ApiResult.Ok) {
        rankCache[key] = res.data
        // This drops late responses: if "a" is fetched but the user has switched to "b", the "a"
        // list is cached while rankBooks keeps the "b" list.
        if (activeRank.value == key) rankBooks.value = res.data
    }
}

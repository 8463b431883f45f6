/*
 * Wraps the app's JSON API endpoints for categories, rankings, update lists, search, suggestions
 * and hot searches, turning each response into WorkItem lists through getJson and parseWorkArray.
 * Paged calls return the items with a lastPage flag inside ApiResult, and any thrown exception
 * becomes Err with a fixed fallback message. Suggestion and hot-search calls return an empty list
 * on failure.
 */
package one.yymh.app.data

import org.json.JSONObject

class AppRepository {

    suspend fun fetchCate(cate: Int, tag: Int, done: Int, order: Int, page: Int): ApiResult<Pair<List<WorkItem>, Boolean>> =
        runCatching {
            // The tp value joins five integers with hyphens, e.g. cate 1, tag 0, done 0, order 2,
            // page 3 gives tp=1-0-0-2-3.
            val o = getJson("/api/cate?tp=$cate-$tag-$done-$order-$page").optJSONObject("result")
            // lastPage falls back to true when result or the flag is missing, so paging stops
            // rather than repeating.
            Pair(parseWorkArray(o?.optJSONArray("list"), cate == 2), o?.optBoolean("lastPage", true) ?: true)
        }.fold({ ApiResult.Ok(it) }, { ApiResult.Err(it.message ?: "分类加载失败") })

    suspend fun fetchRank(type: Int, page: Int): ApiResult<RankTabsData> =
        runCatching {
            val root = getJson("/api/rank?type=$type&page=$page")
            // A missing result becomes an empty object, so the four lists are read from absent
            // arrays instead of throwing.
            val r = root.optJSONObject("result") ?: JSONObject()
            val novel = type == 2
            RankTabsData(
                clicks = parseWorkArray(r.optJSONArray("most_clicks"), novel),
                consumes = parseWorkArray(r.optJSONArray("most_consumes"), novel),
                favorites = parseWorkArray(r.optJSONArray("most_favorites"), novel),
                search = parseWorkArray(r.optJSONArray("most_search"), novel),
                lastPage = root.optBoolean("lastPage", true),
            )
        }.fold({ ApiResult.Ok(it) }, { ApiResult.Err(it.message ?: "排行榜加载失败") })

    /** 更新列表：getpage（tp=day-w-page） */
    suspend fun fetchUpdatePage(day: Int, w: String, page: Int): ApiResult<Pair<List<WorkItem>, Boolean>> =
        runCatching {
            val o = getJson("/api/getpage?tp=$day-$w-$page").optJSONObject("result")
            Pair(parseWorkArray(o?.optJSONArray("list"), false), o?.optBoolean("lastPage", true) ?: true)
        }.fold({ ApiResult.Ok(it) }, { ApiResult.Err(it.message ?: "列表加载失败") })

    suspend fun search(keyword: String, tagId: Int, page: Int, type: Int): ApiResult<Pair<List<WorkItem>, Boolean>> =
        runCatching {
            val json = getJson("/api/search?k=${enc(keyword)}&t=$tagId&page=$page&type=$type")
            // The block returns an ApiResult itself, so getOrElse replaces fold; a non-200 code
            // yields the server's msg.
            if (json.optInt("code") != 200) {
                return@runCatching ApiResult.Err(json.optString("msg", "搜索失败"))
            }
            // getJSONObject throws when data is missing, and getOrElse turns that into Err.
            val data = json.getJSONObject("data")
            ApiResult.Ok(Pair(parseWorkArray(data.optJSONArray("list"), type == 2), data.optBoolean("lastPage", true)))
        }.getOrElse { ApiResult.Err(it.message ?: "搜索失败") }

    suspend fun suggest(keyword: String, type: Int): List<WorkItem> =
        runCatching {
            parseWorkArray(getJson("/api/suggest?k=${enc(keyword)}&type=$type").optJSONArray("data"), type == 2)
        }.getOrDefault(emptyList())

    suspend fun searchHot(type: Int): List<WorkItem> =
        runCatching {
            parseWorkArray(getJson("/api/searchtop?type=$type").optJSONArray("data"), type == 2)
        }.getOrDefault(emptyList())

}

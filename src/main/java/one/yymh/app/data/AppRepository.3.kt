/*
 * Loads short work lists from the server: shuffled picks, "guess you like" picks that can leave
 * out one id, same-topic novel picks, three-section comic picks, ranked lists, and the four novel
 * home lists. Each call follows the same path. It sends a form POST through postForm, or a GET
 * through getJson for the novel home page. A reply whose "code" is not 200 becomes Err carrying
 * the server "msg" or a fallback text. Otherwise the arrays go to parseWorkArray and are wrapped
 * in Ok. runCatching turns any thrown exception into Err, so no call here throws to its caller.
 */
package one.yymh.app.data

// This file shows part 3 of the AppRepository class. It holds the suspend calls that load
// shuffled picks, recommendations, ranked lists and the novel home page, and turn each server
// reply into an ApiResult. The members listed below are declared in other parts of the class.
//
// Members used here, declared elsewhere:
//   private suspend fun getJson(path: String): JSONObject
//   private suspend fun postForm(path: String, params: Map<String, String>): JSONObject
//   private fun parseWorkArray(arr: JSONArray?, isNovel: Boolean = ...): List<WorkItem>
class AppRepository {

    // ----- 换一换 / 推荐 / 首页聚合 -----

    suspend fun shuffleJphc(): ApiResult<List<WorkItem>> =
        runCatching {
            val json = postForm("/api/getJphc", mapOf("limit" to "6"))
            // A missing "code" reads as 0 through optInt, so such a reply is also treated as a
            // failure.
            if (json.optInt("code") != 200) return@runCatching ApiResult.Err(json.optString("msg", "换一换失败"))
            ApiResult.Ok(parseWorkArray(json.optJSONArray("data")))
        }.getOrElse { ApiResult.Err(it.message ?: "换一换失败") }

    suspend fun shuffleCnxh(exclude: Int = 0): ApiResult<List<WorkItem>> =
        runCatching {
            val params = mutableMapOf("limit" to "5")
            // With the default of 0, or any negative id, no "exclude" field is sent at all.
            if (exclude > 0) params["exclude"] = exclude.toString()
            val json = postForm("/api/getCnxh", params)
            if (json.optInt("code") != 200) return@runCatching ApiResult.Err(json.optString("msg", "换一换失败"))
            ApiResult.Ok(parseWorkArray(json.optJSONArray("data")))
        }.getOrElse { ApiResult.Err(it.message ?: "换一换失败") }

    suspend fun fetchNovelRecommendations(id: Int): ApiResult<List<WorkItem>> =
        runCatching {
            val json = postForm("/api/getSameTicai", mapOf("id" to id.toString(), "limit" to "10"))
            if (json.optInt("code") != 200) return@runCatching ApiResult.Err(json.optString("msg", "推荐加载失败"))
            // isNovel = true is passed here and on the novel home page, while the comic and rank
            // calls use parseWorkArray's default.
            ApiResult.Ok(parseWorkArray(json.optJSONArray("data"), isNovel = true))
        }.getOrElse { ApiResult.Err(it.message ?: "推荐加载失败") }

    suspend fun fetchComicRecommendations(id: Int): ApiResult<Map<String, List<WorkItem>>> =
        runCatching {
            val json = postForm("/api/getCnxh", mapOf("context" to "comic_detail", "exclude" to id.toString()))
            val data = json.optJSONObject("data")
            // Unlike the other calls, "data" here must be an object rather than an array, and a
            // missing object counts as a failure even when code is 200.
            if (json.optInt("code") != 200 || data == null) return@runCatching ApiResult.Err(json.optString("msg", "推荐加载失败"))
            // The map always has these three keys, in this order, each parsed from its own array
            // in "data".
            val sections = listOf("tags", "genre", "suggestions").associateWith { key ->
                parseWorkArray(data.optJSONArray(key))
            }
            // Thrown exceptions end in the fixed fallback text below, and their message is
            // dropped.
            ApiResult.Ok(sections)
        }.getOrElse { ApiResult.Err("推荐加载失败") }

    suspend fun fetchHomeRank(rank: String): ApiResult<List<WorkItem>> =
        runCatching {
            val json = postForm("/api/getBook", mapOf("home_rank" to rank))
            if (json.optInt("code") != 200) return@runCatching ApiResult.Err(json.optString("msg", "榜单加载失败"))
            ApiResult.Ok(parseWorkArray(json.optJSONArray("data")))
        }.getOrElse { ApiResult.Err(it.message ?: "榜单加载失败") }

    suspend fun fetchNovelHome(): ApiResult<NovelHomePayload> =
        runCatching {
            val json = getJson("/api/app/novel/home")
            if (json.optInt("code") != 200) return@runCatching ApiResult.Err(json.optString("msg", "小说频道加载失败"))
            // getJSONObject throws when "data" is absent, and runCatching turns that into Err with
            // the exception message.
            val data = json.getJSONObject("data")
            ApiResult.Ok(
                NovelHomePayload(
                    recommend = parseWorkArray(data.optJSONArray("recommend"), isNovel = true),
                    newest = parseWorkArray(data.optJSONArray("newest"), isNovel = true),
                    hot = parseWorkArray(data.optJSONArray("hot"), isNovel = true),
                    finish = parseWorkArray(data.optJSONArray("finish"), isNovel = true),
                ),
            )
        }.getOrElse { ApiResult.Err(it.message ?: "小说频道加载失败") }

}

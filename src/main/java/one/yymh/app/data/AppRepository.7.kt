/*
 * Wraps the server's history, comment and login endpoints, sending requests through postForm or
 * getJson and mapping each JSON reply into an ApiResult. Every method catches any Throwable and
 * turns it into Err, using the exception message or a fixed fallback text, so callers receive
 * results instead of exceptions. Only login touches shared state: after a successful reply it
 * stores the token and theme key in prefs.
 */
package one.yymh.app.data

// Network calls for the reading history, the comments and the login, which post
// to the server and turn its JSON replies into ApiResult values.
class AppRepository(private val prefs: AppPreferences) {

    suspend fun fetchHistory(type: Int, start: Int, limit: Int): ApiResult<List<ShelfItem>> =
        try {
            val json = postForm("/api/getHistory", mapOf("type" to type.toString(), "start" to start.toString(), "limit" to limit.toString()))
            // A reply whose code is not 200, or one that lacks a data array, comes back as Ok with
            // an empty list, not as Err.
            if (json.optInt("code") != 200) return ApiResult.Ok(emptyList())
            val arr = json.optJSONArray("data") ?: return ApiResult.Ok(emptyList())
            ApiResult.Ok((0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Flags follow the requested type: type 2 marks every item subscribed, type 1
                // marks an item featured only when isFeaturedComic agrees, and isHistory is always
                // false here.
                ShelfItem(
                    id = o.optInt("id"),
                    manhuaId = o.optInt("manhua_id"),
                    title = o.optString("title"),
                    image = resolveImageUrl(o.optString("image")),
                    desc = o.optString("desc"),
                    auther = o.optString("auther"),
                    status = o.optInt("mhstatus"),
                    mark = o.optInt("mark"),
                    view = o.optInt("view"),
                    lastcapter = o.optString("lastcapter"),
                    lastHistoryTitle = o.optString("last_history_title"),
                    lastReadAt = o.optString("last_read_at"),
                    updateTimeFromNow = o.optString("update_time_from_now"),
                    isHistory = false,
                    isSubscribed = type == 2,
                    isFeatured = type == 1 && isFeaturedComic(o)
                )
            })
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "历史记录加载失败")
        }

    suspend fun removeHistory(historyId: Int): ApiResult<Unit> =
        try {
            val json = postForm("/api/delHistory", mapOf("id" to historyId.toString()))
            // Success here means code 1, unlike the 200 checked by the other calls; on failure the
            // server's msg becomes the error, with a fixed fallback.
            if (json.optInt("code") == 1) ApiResult.Ok(Unit) else ApiResult.Err(json.optString("msg", "删除失败"))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "删除失败")
        }

    // ── comments ─────────────────────────────────────────────────────

    suspend fun fetchComments(manhuaId: Int, keyword: String, page: Int): ApiResult<Pair<List<CommentItem>, Boolean>> =
        try {
            // The keyword goes through enc before being joined into the query string, while the
            // ids and page are plain numbers.
            val path = "/api/app/comments?manhua_id=$manhuaId&keyword=${enc(keyword)}&page=$page"
            val json = getJson(path)
            if (json.optInt("code") != 200) return ApiResult.Err(json.optString("msg", "加载评论失败"))
            // getJSONObject throws when data is absent, and the catch turns that into Err.
            val data = json.getJSONObject("data")
            // lastPage defaults to true, so a reply without the field is treated as the final
            // page.
            ApiResult.Ok(parseComments(data.optJSONArray("list")) to data.optBoolean("lastPage", true))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "加载评论失败")
        }

    suspend fun addComment(manhuaId: Int, content: String, score: Int): ApiResult<String> =
        try {
            val params = mapOf("manhua_id" to manhuaId.toString(), "content" to content, "score" to score.toString())
            val json = postForm("/api/app/comment/add", params)
            if (json.optInt("code") != 200) return ApiResult.Err(json.optString("msg", "发布失败"))
            // On success the carried value is the server's msg, which may be empty.
            ApiResult.Ok(json.optString("msg"))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "发布失败")
        }

    suspend fun login(username: String, password: String): ApiResult<UserProfile> =
        try {
            val json = postForm("/api/app/auth/login", mapOf("username" to username, "password" to password))
            if (json.optInt("code") != 200) return ApiResult.Err(json.optString("msg", "登录失败"))
            val data = json.getJSONObject("data")
            val user = parseUser(data.optJSONObject("user")) ?: return ApiResult.Err("用户信息解析失败")
            // A missing or blank token counts as a failed login even when the code was 200.
            val token = data.optString("token").takeIf { it.isNotBlank() }
                ?: return ApiResult.Err("服务器未返回登录凭证")
            // Prefs are written only after both the user and the token have parsed, so a failed
            // login leaves the stored token and theme unchanged.
            prefs.authToken = token
            prefs.themeKey = user.myui
            ApiResult.Ok(user, json.optString("msg", "登录成功"))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "登录失败")
        }

}

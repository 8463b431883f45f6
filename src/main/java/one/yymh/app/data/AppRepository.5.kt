/*
 * Loads comic and novel details and comic chapter content from JSON endpoints and maps the
 * responses into WorkDetail and ComicChapterPayload values wrapped in ApiResult. Each fetch calls
 * getJson, checks the response "code", and parses the "data" object. Parsing is shared:
 * parseChapters serves both work types, and parseComments serves comics only. Any Throwable raised
 * while fetching or parsing becomes ApiResult.Err carrying the exception message, or a fixed
 * fallback text when the message is null, so callers never see an exception.
 */
package one.yymh.app.data

import org.json.JSONArray
import org.json.JSONObject

class AppRepository {

    /**
     * Only code 200 counts as success. A missing "code" reads as 0 through optInt, so it also
     * returns Err, with the server "msg" or the fallback text.
     */
    suspend fun fetchBookDetail(id: Int): ApiResult<WorkDetail> = try {
        val json = getJson("/api/app/book/detail?id=$id")
        if (json.optInt("code") != 200) {
            ApiResult.Err(json.optString("msg", "详情加载失败"), json.optInt("code"))
        } else {
            // getJSONObject throws when "data" or "book" is absent, unlike the opt* reads, and the
            // catch below turns that into Err.
            val data = json.getJSONObject("data")
            val b = data.getJSONObject("book")
            val chapters = parseChapters(data.optJSONArray("chapters"), false)
            val comments = parseComments(data.optJSONArray("comments"))
            // A missing "keywords" array yields an empty list. Each entry is read with optString,
            // so non-string entries are kept in their string form.
            val keywords = mutableListOf<String>().apply {
                val arr = b.optJSONArray("keywords")
                if (arr != null) for (i in 0 until arr.length()) add(arr.optString(i))
            }
            // latestChapter is the last chapter in the array's order, or null when there are no
            // chapters. updateTimeText keeps at most the first 10 characters of the text.
            ApiResult.Ok(WorkDetail(
                id = b.optInt("id"),
                title = b.optString("title"),
                image = resolveImageUrl(b.optString("image")),
                cover = resolveImageUrl(b.optString("cover")),
                auther = b.optString("auther"),
                desc = b.optString("desc"),
                statusText = b.optString("status_text"),
                ticaiTitle = b.optString("ticai_title"),
                keywords = keywords,
                mark = b.optInt("mark"),
                view = b.optInt("view"),
                pingfen = b.optString("pingfen"),
                isFree = b.optInt("xianmian") == 1,
                isNovel = false,
                chapters = chapters,
                latestChapter = chapters.lastOrNull(),
                comments = comments,
                isSubscribed = data.optBoolean("is_subscribed", false),
                continueChapterId = data.optInt("continue_chapter_id", 0),
                lastReadTitle = data.optString("last_read_title"),
                firstChapterId = data.optInt("first_chapter_id", 0),
                isTepan = b.isFeaturedComic(),
                updateTimeText = b.optionalText("update_time").take(10),
            ))
        }
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "详情加载失败")
    }

    /**
     * Mirrors fetchComicDetail but reads the "novel" object. isFree also accepts "isfree" equal to
     * 1, comments are always empty, and isTepan is not set here.
     */
    suspend fun fetchNovelDetail(id: Int): ApiResult<WorkDetail> = try {
        val json = getJson("/api/app/novel/detail?id=$id")
        if (json.optInt("code") != 200) {
            ApiResult.Err(json.optString("msg", "详情加载失败"), json.optInt("code"))
        } else {
            val data = json.getJSONObject("data")
            val n = data.getJSONObject("novel")
            val chapters = parseChapters(data.optJSONArray("chapters"), true)
            val keywords = mutableListOf<String>().apply {
                val arr = n.optJSONArray("keywords")
                if (arr != null) for (i in 0 until arr.length()) add(arr.optString(i))
            }
            ApiResult.Ok(WorkDetail(
                id = n.optInt("id"),
                title = n.optString("title"),
                image = resolveImageUrl(n.optString("image")),
                cover = resolveImageUrl(n.optString("cover")),
                auther = n.optString("auther"),
                desc = n.optString("desc"),
                statusText = n.optString("status_text"),
                ticaiTitle = n.optString("ticai_title"),
                keywords = keywords,
                mark = n.optInt("mark"),
                view = n.optInt("view"),
                pingfen = n.optString("pingfen"),
                isFree = n.optInt("xianmian") == 1 || n.optInt("isfree") == 1,
                isNovel = true,
                chapters = chapters,
                latestChapter = chapters.lastOrNull(),
                comments = emptyList(),
                isSubscribed = data.optBoolean("is_subscribed", false),
                continueChapterId = data.optInt("continue_chapter_id", 0),
                lastReadTitle = data.optString("last_read_title"),
                firstChapterId = data.optInt("first_chapter_id", 0),
                updateTimeText = n.optionalText("update_time").take(10),
            ))
        }
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "详情加载失败")
    }

    /**
     * A null array yields an empty list. Entries that are not JSON objects are skipped rather than
     * failing the whole list.
     */
    private fun parseChapters(arr: JSONArray?, isNovel: Boolean): List<ChapterItem> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // isNovel only selects which key supplies workId: "novel_id" for novels,
                // "manhua_id" for comics.
                add(ChapterItem(
                    id = o.optInt("id"),
                    workId = o.optInt(if (isNovel) "novel_id" else "manhua_id"),
                    title = o.optString("title"),
                    sort = o.optInt("sort"),
                    isVip = o.optString("isvip") == "1" || o.optInt("isvip") == 1,
                    score = o.optInt("score"),
                    buy = o.optInt("buy", 1) == 1,
                    updateTime = o.optString("update_time"),
                    previewImage = resolveImageUrl(o.optString("preview_image").ifBlank { o.optString("image") }),
                ))
            }
        }
    }

    private fun parseComments(arr: JSONArray?): List<CommentItem> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(CommentItem(
                    id = o.optInt("id"),
                    manhuaId = o.optInt("manhua_id"),
                    workTitle = o.optString("work_title"),
                    username = o.optString("username"),
                    headImage = resolveImageUrl(o.optString("headimage")),
                    content = o.optString("content"),
                    score = o.optInt("score", 5),
                    reply = o.optString("reply"),
                    timeText = o.optString("time_text"),
                ))
            }
        }
    }

    suspend fun fetchComicChapter(id: Int, autoBuy: Boolean): ApiResult<ComicChapterPayload> =
        try {
            // autoBuy is sent as auto_buy=1 or auto_buy=0 in the query string.
            val json = getJson("/api/app/book/chapter?id=$id&auto_buy=${if (autoBuy) 1 else 0}")
            if (json.optInt("code") != 200) {
                ApiResult.Err(json.optString("msg", "章节加载失败"), json.optInt("code"))
            } else {
                val data = json.getJSONObject("data")
                val images = mutableListOf<String>().apply {
                    val arr = data.optJSONArray("images")
                    if (arr != null) for (i in 0 until arr.length()) {
                        // Entries that resolve to an empty string are dropped, so the image list
                        // may be shorter than the server array.
                        val u = resolveImageUrl(arr.optString(i))
                        if (u.isNotEmpty()) add(u)
                    }
                }
                // prev and next default to 0 when absent, and locked defaults to false. A payload
                // with no lock field is therefore treated as unlocked.
                ApiResult.Ok(ComicChapterPayload(
                    id = data.optInt("id"),
                    manhuaId = data.optInt("manhua_id"),
                    title = data.optString("title"),
                    workTitle = data.optString("work_title"),
                    locked = data.optBoolean("locked", false),
                    price = data.optInt("price", 0),
                    freeReason = data.optString("free_reason"),
                    userScore = data.optInt("user_score", 0),
                    isSubscribed = data.optBoolean("is_subscribed", false),
                    prev = data.optInt("prev", 0),
                    next = data.optInt("next", 0),
                    images = images,
                ))
            }
        } catch (e: Throwable) {
            // Uses the chapter-specific fallback text when the caught exception has no message.
            ApiResult.Err(e.message ?: "章节加载失败")
        }

}

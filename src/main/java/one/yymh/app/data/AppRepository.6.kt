/*
 * Wraps the app's API calls in suspend functions that return ApiResult instead of throwing. Each
 * one builds a path or form, fetches JSON through getJson or postForm, checks a status field and
 * maps the data into payload types. The chapter, purchase and subscribe endpoints treat code 200
 * as success, while the favorites endpoints check succ == 1. Any exception, including a missing
 * required JSON object, becomes an Err carrying the exception message or a fixed fallback text.
 * The object keeps no state, so the calls need no particular order.
 */
package one.yymh.app.data

import org.json.JSONArray

object AppRepository {

    /** 小说章节 */
    suspend fun fetchNovelChapter(id: Int, autoBuy: Boolean): ApiResult<NovelChapterPayload> {
        return try {
            // autoBuy is sent as 1 or 0; for example, id 42 with autoBuy true gives
            // ?id=42&auto_buy=1.
            val path = "/api/app/novel/chapter?id=$id&auto_buy=${if (autoBuy) 1 else 0}"
            val json = getJson(path)
            val code = json.optInt("code")
            if (code != 200) {
                // The server's code is passed on here, so callers can tell a server refusal from
                // the code-less Err built in the catch.
                return ApiResult.Err(json.optString("msg", "章节加载失败"), code)
            }
            // getJSONObject throws when data is absent, so a 200 reply without data still ends as
            // an Err through the catch.
            val d = json.getJSONObject("data")
            val pars = mutableListOf<String>()
            // A missing paragraphs array leaves an empty list rather than failing the whole
            // chapter.
            val arr = d.optJSONArray("paragraphs")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    pars.add(arr.optString(i))
                }
            }
            // wordCount stays null when the key is absent, so an unknown count differs from 0.
            // prev and next fall back to 0 when missing.
            ApiResult.Ok(
                NovelChapterPayload(
                    id = d.optInt("id"),
                    novelId = d.optInt("novel_id"),
                    title = d.optString("title"),
                    workTitle = d.optString("work_title"),
                    locked = d.optBoolean("locked", false),
                    price = d.optInt("price", 0),
                    freeReason = d.optString("free_reason"),
                    userScore = d.optInt("user_score", 0),
                    isSubscribed = d.optBoolean("is_subscribed", false),
                    prev = d.optInt("prev", 0),
                    next = d.optInt("next", 0),
                    paragraphs = pars,
                    contentError = d.optString("content_error"),
                    wordCount = if (d.has("word_count")) d.optInt("word_count") else null,
                ),
            )
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "章节加载失败")
        }
    }

    /** 小说/漫画购买 — 成功后取 data.score */
    suspend fun buyChapter(id: Int, isNovel: Boolean): ApiResult<Int> {
        return try {
            val path = if (isNovel) "/api/app/novel/buy" else "/api/app/book/buy"
            val json = postForm(path, mapOf("id" to id.toString()))
            if (json.optInt("code") != 200) {
                return ApiResult.Err(json.optString("msg", "购买失败"))
            }
            // A missing data object or score field yields 0 rather than an error.
            val score = json.optJSONObject("data")?.optInt("score") ?: 0
            ApiResult.Ok(score, json.optString("msg", "购买成功"))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "购买失败")
        }
    }

    suspend fun toggleSubscribe(workId: Int, isNovel: Boolean): ApiResult<Boolean> {
        return try {
            // The type field sends 2 for a novel and 1 for a comic, and manhua_id carries the work
            // id in both cases.
            val json = postForm("/user/subscribe", mapOf("manhua_id" to workId.toString(), "type" to if (isNovel) "2" else "1"))
            if (json.optInt("code") != 200) {
                return ApiResult.Err(json.optString("msg", "操作失败"), json.optInt("code"))
            }
            // Comparing with true maps a missing data object to false, meaning not subscribed.
            val sub = json.optJSONObject("data")?.optBoolean("subscribed", false) == true
            ApiResult.Ok(sub, json.optString("msg"))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "操作失败")
        }
    }

    suspend fun fetchFavorites(
        type: Int,
        page: Int,
        updatesOnly: Boolean = false,
    ): ApiResult<Pair<List<ShelfItem>, Boolean>> {
        return try {
            val updateQs = if (updatesOnly) "&updates=1" else ""
            // tp packs the type and page as "type-page"; for example, type 2, page 3 with
            // updatesOnly gives tp=2-3&updates=1.
            val json = getJson("/api/favoriteList?tp=$type-$page$updateQs")
            // A failed status returns Ok with an empty list and lastPage true, so paging simply
            // stops and no error is shown.
            if (json.optInt("succ") != 1) return ApiResult.Ok(emptyList<ShelfItem>() to true)
            val res = json.getJSONObject("result")
            val arr = res.optJSONArray("data") ?: JSONArray()
            val list = mutableListOf<ShelfItem>()
            for (i in 0 until arr.length()) {
                // Array entries that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    ShelfItem(
                        id = o.optInt("id"),
                        manhua_id = o.optInt("manhua_id"),
                        title = o.optString("title"),
                        image = resolveImageUrl(o.optString("image")),
                        desc = o.optString("desc"),
                        auther = o.optString("auther"),
                        mhstatus = o.optInt("mhstatus"),
                        mark = o.optInt("mark"),
                        view = o.optInt("view"),
                        lastcapter = o.optString("lastcapter"),
                        last_history_title = o.optString("last_history_title"),
                        last_read_at = o.optString("last_read_at"),
                        update_time_from_now = o.optString("update_time_from_now"),
                        has_update = o.optBoolean("has_update", false),
                        is_novel = type == 2,
                        is_featured = type == 1 && isFeaturedComic(o),
                    ),
                )
            }
            // lastPage defaults to true, so a reply without the flag ends paging.
            ApiResult.Ok(list to res.optBoolean("lastPage", true))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "书架加载失败")
        }
    }

    suspend fun removeFavorite(subId: Int): ApiResult<Unit> {
        return try {
            val json = postForm("/api/delSubscribe", mapOf("id" to subId.toString()))
            // This Err carries no code, unlike the subscribe and chapter failures.
            if (json.optInt("succ") == 1) ApiResult.Ok(Unit) else ApiResult.Err(json.optString("msg", "移除失败"))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "移除失败")
        }
    }

}

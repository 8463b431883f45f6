/*
 * Wraps the user-account endpoints for invite records, paged consume records, and feedback listing
 * and submission, turning each JSON reply into typed items inside ApiResult. Every method follows
 * the same path: request, check that "code" equals 200, map the payload array entry by entry, and
 * otherwise return the server's "msg" or a default text. Any exception thrown along the way is
 * caught and returned as Err instead of escaping to the caller.
 */
package one.yymh.app.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object AppRepository {

    // ===== 邀请记录 GET /api/app/user/invite_record =====
    suspend fun fetchInviteRecords(): ApiResult<List<InviteRecordItem>> = try {
        val json = getJson("/api/app/user/invite_record")
        // A missing or non-numeric "code" reads as 0 through optInt, so such a reply is treated as
        // an error.
        if (json.optInt("code") != 200) {
            ApiResult.Err(json.optString("msg", "加载失败"))
        } else {
            val list = mutableListOf<InviteRecordItem>()
            // A missing or non-array "data" gives an empty array, so the result is Ok with an
            // empty list rather than an error.
            val arr = json.optJSONArray("data") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                arr.optJSONObject(i)?.let { o ->
                    list.add(
                        InviteRecordItem(
                            inviteMemberName = o.optString("invite_member_name"),
                            score = o.optInt("score"),
                            date = o.optString("date"),
                            week = o.optString("week"),
                        )
                    )
                }
            }
            ApiResult.Ok(list)
        }
    } catch (e: Throwable) {
        // Catching Throwable turns network and parsing failures into Err; a null exception message
        // falls back to the default text.
        ApiResult.Err(e.message ?: "加载失败")
    }

    // ===== 消费记录 GET /api/app/user/record?page =====
    // 返回 Pair(记录列表, lastPage 是否最后一页)
    suspend fun fetchConsumeRecords(page: Int): ApiResult<Pair<List<ConsumeRecordItem>, Boolean>> = try {
        val json = getJson("/api/app/user/record?page=$page")
        if (json.optInt("code") != 200) {
            ApiResult.Err(json.optString("msg", "加载失败"))
        } else {
            // getJSONObject throws when "data" is absent or not an object; the catch below turns
            // that into Err.
            val data = json.getJSONObject("data")
            val list = mutableListOf<ConsumeRecordItem>()
            val arr = data.optJSONArray("list") ?: JSONArray()
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { o ->
                    list.add(
                        ConsumeRecordItem(
                            captureId = o.optInt("capter_id"),
                            mangaId = o.optInt("manhua_id"),
                            type = o.optInt("type"),
                            title = o.optString("content_title"),
                            coverUrl = resolveImageUrl(o.optString("content_image")),
                            chapterTitle = o.optString("capter_title"),
                            score = o.optInt("score"),
                            timeText = o.optString("showtime"),
                            // 仅漫画(type=1)读取 mhstatus
                            comicStatus = if (o.optInt("type") == 1 && !o.isNull("mhstatus")) {
                                // The isNull check keeps an explicit JSON null from becoming 0
                                // through optInt, so comicStatus stays null instead.
                                o.optInt("mhstatus")
                            } else {
                                null
                            },
                            // 仅漫画(type=1)判断是否推荐
                            isFeaturedComic = o.optInt("type") == 1 && isFeaturedComic(o),
                        ),
                    )
                }
            }
            // When "lastPage" is missing the default true ends paging, e.g. a reply holding only
            // "list" stops after the first page.
            ApiResult.Ok(Pair(list, data.optBoolean("lastPage", true)))
        }
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "加载失败")
    }

    // ===== 我的反馈 GET /api/app/user/feedback =====
    suspend fun fetchFeedbacks(): ApiResult<List<FeedbackItem>> = try {
        val json = getJson("/api/app/user/feedback")
        if (json.optInt("code") != 200) {
            ApiResult.Err(json.optString("msg", "加载失败"))
        } else {
            val list = mutableListOf<FeedbackItem>()
            val arr = json.optJSONArray("data") ?: JSONArray()
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { o ->
                    list.add(
                        // reply 为空时改读 "repay" 字段
                        FeedbackItem(
                            id = o.optInt("id"),
                            content = o.optString("content"),
                            contact = o.optString("contact"),
                            reply = o.optionalText("reply").ifBlank { o.optionalText("repay") },
                            showTime = o.optString("showtime"),
                            imageUrl = resolveImageUrl(o.optString("image")),
                        )
                    )
                }
            }
            ApiResult.Ok(list)
        }
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "加载失败")
    }

    /**
     * Returns "" when the key is absent, JSON null, or the literal text "null" in any case, and
     * the trimmed value otherwise; e.g. " NULL " gives "" and " ok " gives "ok", which lets the
     * ifBlank fallback above apply.
     */
    private fun JSONObject.optionalText(key: String): String {
        if (isNull(key)) return ""
        val value = optString(key).trim()
        return if (value.equals("null", ignoreCase = true)) "" else value
    }

    // ===== 提交反馈 POST /api/app/user/feedback =====
    // 无附件时表单提交;有附件时以 multipart 提交,图片字段名为 "image"。
    suspend fun submitFeedback(
        content: String,
        contact: String,
        attachment: FeedbackAttachment? = null,
    ): ApiResult<String> = try {
        // Without an attachment the fields go as a plain form; with one they go as multipart so
        // the image bytes can be sent.
        val json = if (attachment == null) {
            postForm("/api/app/user/feedback", mapOf("content" to content, "contact" to contact))
        } else {
            // The part's file name joins "feedback." with the extension, e.g. "png" gives
            // "feedback.png"; a malformed mime string makes toMediaType throw, which becomes Err.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("content", content)
                .addFormDataPart("contact", contact)
                .addFormDataPart(
                    "image",
                    "feedback.${attachment.extension}",
                    attachment.bytes.toRequestBody(attachment.mime.toMediaType()),
                )
                .build()
            postBody("/api/app/user/feedback", body)
        }
        // On success the server's "msg" is returned, which is "" when that key is absent.
        if (json.optInt("code") == 200) ApiResult.Ok(json.optString("msg"))
        else ApiResult.Err(json.optString("msg", "提交失败"))
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "提交失败")
    }
}

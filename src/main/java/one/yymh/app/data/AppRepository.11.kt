/*
 * Wraps the account and notice server calls and turns each JSON reply into an ApiResult. Every
 * method sends a form through postForm or a request through getJson. The account calls treat a
 * "code" of 200 as success, and every method maps any thrown exception to Err, using the exception
 * message or a fixed fallback. On success, changePassword also writes an empty auth token into
 * prefs.
 */
package one.yymh.app.data

import org.json.JSONArray

class AppRepository(private val prefs: AppPreferences) {

    suspend fun sendBindEmailCode(email: String): ApiResult<String> = runCatching {
        val obj = postForm(
            "/api/app/user/bind_email/send",
            mapOf("email" to email),
        )
        // optInt gives 0 when "code" is absent or not numeric, so such a reply ends in Err.
        val code = obj.optInt("code")
        val msg = obj.optString("msg")
        // The fallback text is used only when the reply has no "msg" key.
        if (code == 200) ApiResult.Ok(msg) else ApiResult.Err(obj.optString("msg", "发送失败"))
    }.getOrElse { ApiResult.Err(it.message ?: "发送失败") }

    suspend fun bindEmailSubmit(email: String, code: String): ApiResult<String> = runCatching {
        val obj = postForm(
            "/api/app/user/bind_email/submit",
            mapOf("email" to email, "code" to code),
        )
        val msgCode = obj.optInt("code")
        val msg = obj.optString("msg")
        if (msgCode == 200) ApiResult.Ok(msg) else ApiResult.Err(obj.optString("msg", "绑定失败"))
    }.getOrElse { ApiResult.Err(it.message ?: "绑定失败") }

    suspend fun changeAccount(username: String, password: String, captchaKey: String, captcha: String): ApiResult<String> = runCatching {
        val obj = postForm(
            "/api/app/user/change_account",
            mapOf(
                "username" to username,
                "password" to password,
                "captcha_key" to captchaKey,
                "captcha" to captcha,
            ),
        )
        val code = obj.optInt("code")
        val msg = obj.optString("msg")
        if (code == 200) ApiResult.Ok(msg) else ApiResult.Err(obj.optString("msg", "修改失败"))
    }.getOrElse { ApiResult.Err(it.message ?: "修改失败") }

    suspend fun changePassword(
        oldPwd: String,
        newPwd: String,
        newPwd2: String,
        captchaKey: String,
        captcha: String,
    ): ApiResult<String> = runCatching {
        val obj = postForm(
            "/api/app/user/change_password",
            mapOf(
                "old_password" to oldPwd,
                "password" to newPwd,
                "password2" to newPwd2,
                "captcha_key" to captchaKey,
                "captcha" to captcha,
            ),
        )
        val code = obj.optInt("code")
        val msg = obj.optString("msg")
        if (code == 200) {
            // The old token is no longer valid once the password has changed
            prefs.setAuthToken("")
            ApiResult.Ok(msg)
        } else ApiResult.Err(obj.optString("msg", "修改失败"))
    }.getOrElse { ApiResult.Err(it.message ?: "修改失败") }

    // region 公告

    suspend fun fetchNotices(page: Int): ApiResult<Pair<List<NoticeItem>, Boolean>> = runCatching {
        val obj = getJson("/api/app/notice/list?page=$page")
        // Unlike the account calls, this does not check "code". A reply without a "data" object
        // throws here, and runCatching turns that into Err with the exception message.
        val data = obj.getJSONObject("data")
        val list = data.optJSONArray("list") ?: JSONArray()
        val notices = (0 until list.length()).mapNotNull { i ->
            val item = list.optJSONObject(i) ?: return@mapNotNull null
            // List items leave the fourth field empty. fetchNoticeDetail fills that field from
            // plain_content and leaves the third empty instead.
            NoticeItem(
                item.optInt("id"),
                item.optString("title"),
                item.optString("excerpt"),
                "",
                item.optString("time_text"),
            )
        }
        // lastPage defaults to true, so a reply without the flag is reported as the final page.
        ApiResult.Ok(notices to data.optBoolean("lastPage", true))
    }.getOrElse { ApiResult.Err(it.message ?: "公告加载失败") }

    suspend fun fetchNoticeDetail(id: Int): ApiResult<NoticeItem> = runCatching {
        val obj = getJson("/api/app/notice/detail?id=$id")
        if (obj.optInt("code") != 200) {
            // runCatching is inline, so this return leaves fetchNoticeDetail directly with the
            // server's message.
            return ApiResult.Err(obj.optString("msg", "公告不存在"))
        }
        val item = obj.getJSONObject("data")
        ApiResult.Ok(
            NoticeItem(
                item.optInt("id"),
                item.optString("title"),
                "",
                item.optString("plain_content"),
                item.optString("time_text"),
            ),
        )
    }.getOrElse { ApiResult.Err(it.message ?: "公告加载失败") }

    // endregion
}

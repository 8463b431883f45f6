/*
 * Wraps the app's user endpoints in suspend calls that each return an ApiResult, turning server
 * JSON into profile data, the shelf count, the invite link, task-center data and sign-in messages.
 * Every method sends its request through getJson or postForm and treats any code other than 200 as
 * an Err carrying the server's msg. Any Throwable, including a missing required JSON key, is
 * caught and also becomes an Err. The profile and theme calls write the theme key into the shared
 * AppPreferences, so the stored key follows the server's value.
 */
package one.yymh.app.data

class AppRepository(private val prefs: AppPreferences) {
    // ===== Account / profile =====
    // -----------------------------------------------------------------------
    // 个人资料
    // -----------------------------------------------------------------------

    /** 获取用户资料：返回 (user, shelfUpdateCnt, inviteUrl)。 */
    suspend fun fetchProfile(): ApiResult<Triple<UserProfile, Int, String>> = try {
        val resp = getJson("/api/app/user/profile")
        if (resp.optInt("code") != 200) {
            ApiResult.Err(resp.optString("msg", "未登录"), resp.optInt("code"))
        } else {
            val data = resp.getJSONObject("data")
            // A null result leaves the whole try expression early with an Err that carries no
            // code.
            val user = parseUser(data.optJSONObject("user"))
                ?: return ApiResult.Err("用户信息为空")
            // The key is stored before the Ok is built, so every successful profile load
            // overwrites the local theme with the server's choice.
            prefs.setThemeKey(user.myui)
            ApiResult.Ok(
                Triple(user, data.optInt("shelf_update_cnt", 0),
                    data.optString("invite_url"))
            )
        }
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "获取个人资料失败")
    }

    suspend fun fetchShelfUpdateCount(): ApiResult<Int> = try {
        val resp = getJson("/api/app/user/profile")
        if (resp.optInt("code") != 200) {
            ApiResult.Err(resp.optString("msg", "书架状态加载失败"))
        } else {
            // getInt throws when shelf_update_cnt is absent, which sends the call to the catch
            // branch. A negative count is clamped, so -3 becomes 0.
            ApiResult.Ok(resp.getJSONObject("data").getInt("shelf_update_cnt").coerceAtLeast(0))
        }
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "书架状态加载失败")
    }

    /** 切换主题，持久化到服务端与本地。 */
    suspend fun saveTheme(myui: String): ApiResult<String> = try {
        val resp = postForm("/api/app/user/theme", mapOf("myui" to myui))
        if (resp.optInt("code") == 200) {
            // The local key changes only after the server accepts the request, so a failed request
            // leaves the stored theme as it was.
            prefs.setThemeKey(myui)
            ApiResult.Ok(resp.optString("msg", "切换成功"))
        } else ApiResult.Err(resp.optString("msg", "切换失败"))
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "切换失败")
    }

    /**
     * 获取邀请/分享链接：直接复用个人资料接口返回的 invite_url。
     */
    suspend fun fetchInviteUrl(): ApiResult<String> = try {
        val resp = getJson("/api/app/user/profile")
        val data = resp.optJSONObject("data")
        // A 200 response without a data object still yields an Err, and that Err carries code 200.
        if (resp.optInt("code") == 200 && data != null) {
            ApiResult.Ok(data.optString("invite_url"))
        } else {
            ApiResult.Err(resp.optString("msg", "分享链接获取失败"), resp.optInt("code"))
        }
    } catch (e: Throwable) {
        // The exception's message is dropped here, so every failure shows the same fixed text.
        ApiResult.Err("分享链接获取失败，请重试")
    }

    // -----------------------------------------------------------------------
    // 任务中心 / 签到
    // -----------------------------------------------------------------------

    /** 获取任务中心：签到日历、积分、连续签到、签到礼包、邀请信息。 */
    suspend fun fetchTaskCenter(): ApiResult<TaskCenterData> = try {
        val resp = getJson("/api/app/user/task")
        if (resp.optInt("code") != 200) {
            ApiResult.Err(resp.optString("msg", "加载失败"), resp.optInt("code"))
        } else {
            val data = resp.getJSONObject("data")
            val signDays = mutableListOf<SignDayItem>()
            data.optJSONArray("sign_days")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, so the list can be shorter than
                    // the array. A missing array gives an empty list.
                    val e = arr.optJSONObject(i) ?: continue
                    signDays.add(SignDayItem(
                        e.optString("date"),
                        e.optInt("day"),
                        e.optBoolean("signed"),
                        e.optBoolean("today")
                    ))
                }
            }
            // Values are passed by position, so their order must match the TaskCenterData
            // constructor. Missing keys default to false, 0 or an empty string.
            ApiResult.Ok(
                TaskCenterData(
                    data.optBoolean("signed_today"),
                    data.optInt("wait"),
                    data.optInt("lxqd"),
                    data.optInt("score"),
                    data.optInt("sign_score"),
                    data.optInt("sign_gift_7"),
                    data.optInt("sign_gift_15"),
                    data.optInt("sign_gift_50"),
                    data.optString("invite_url"),
                    data.optInt("invited_cnt"),
                    data.optInt("earned"),
                    data.optInt("invite_score"),
                    data.optInt("invite_num"),
                    signDays
                )
            )
        }
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "任务中心加载失败")
    }

    /** 每日签到 */
    suspend fun dailySign(): ApiResult<String> = try {
        val resp = postForm("/api/app/user/sign", emptyMap())
        if (resp.optInt("code") != 200) {
            ApiResult.Err(resp.optString("msg", "签到失败"))
        } else {
            val data = resp.getJSONObject("data")
            // A repeat sign-in on the same day still counts as success.
            if (data.optBoolean("already")) {
                ApiResult.Ok("今日已签到")
            } else {
                val gold = data.optInt("gold")
                val cont = data.optInt("cont")
                // For example, gold 10 and cont 3 give "签到成功，获得 10 书币（连续 3 天）".
                ApiResult.Ok("签到成功，获得 $gold 书币（连续 $cont 天）")
            }
        }
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "签到失败")
    }

}

/*
 * Wraps the server's account endpoints in suspend calls that return an ApiResult instead of
 * throwing. Each call sends a GET through getJson or form fields through postForm. A reply counts
 * as success only when its "code" field is 200. Otherwise the server's "msg" or the exception
 * message becomes an Err, with a fixed Chinese fallback. Only register and logout touch shared
 * state, writing the stored auth token through prefs.
 */
package one.yymh.app.data

import android.content.Context

// This file is an excerpt of AppRepository. It holds the account calls: register, logout,
// captcha fetch and the forgot-account, forgot-password send and reset flows. The members
// below are declared in other parts of the class and are used here:
//   private suspend fun getJson(path: String): JSONObject
//   private suspend fun postForm(path: String, params: Map<String, String>): JSONObject
//   private fun parseUser(obj: JSONObject?): UserProfile?
class AppRepository(private val context: Context) {

    /**
     * Preferences store that register and logout write; it holds the auth token and the theme key.
     */
    private val prefs = AppPreferences(context)

    // ── 注册 / 退出 ──

    suspend fun register(
        username: String,
        password: String,
        password2: String,
        captchaKey: String,
        captcha: String,
    ): ApiResult<UserProfile> {
        return try {
            val j = postForm(
                "/api/app/auth/register",
                mapOf(
                    "username" to username,
                    "password" to password,
                    "password2" to password2,
                    "captcha_key" to captchaKey,
                    "captcha" to captcha,
                ),
            )
            // optInt returns 0 when "code" is missing or not numeric, so a reply without a code is
            // treated as a failure.
            if (j.optInt("code") != 200) {
                return ApiResult.Err(j.optString("msg", "注册失败"))
            }
            // getJSONObject throws if "data" is absent even when code is 200, and the catch below
            // turns that into an Err.
            val data = j.getJSONObject("data")
            val user = parseUser(data.optJSONObject("user"))
                ?: return ApiResult.Err("用户信息解析失败")
            // A blank or missing token is reported as an already registered account rather than
            // saved, so prefs stay untouched in that case.
            val token = data.optString("token").takeIf { it.isNotBlank() }
                ?: return ApiResult.Err("账号已注册，请返回登录")
            // These writes run only after both the user and the token checks pass, so a
            // half-parsed reply never changes stored state.
            prefs.setAuthToken(token)
            prefs.setThemeKey(user.myui)
            ApiResult.Ok(user, j.optString("msg", "注册成功"))
        } catch (e: Throwable) {
            // Network and JSON errors end here; a null exception message falls back to the generic
            // text.
            ApiResult.Err(e.message ?: "注册失败")
        }
    }

    suspend fun logout() {
        // Any failure of the server call is ignored so that the local token is cleared even when
        // the request cannot complete.
        try { postForm("/api/app/auth/logout", emptyMap()) } catch (e: Throwable) {}
        prefs.setAuthToken("")
    }

    // ── 忘记密码 / 账号 ──

    /** 获取验证码（含 key 与 base64 图片） */
    suspend fun fetchCaptcha(): ApiResult<CaptchaData> {
        return try {
            val j = getJson("/api/app/auth/captcha")
            val data = j.optJSONObject("data")
            // A 200 without a data object falls into the else branch and reports the server msg.
            if (j.optInt("code") == 200 && data != null) {
                val key = data.optString("captcha_key")
                val img = data.optString("image_base64")
                // optString yields an empty string for missing fields, so a reply lacking either
                // the key or the image is reported as unavailable.
                if (key.isNotBlank() && img.isNotBlank()) {
                    ApiResult.Ok(CaptchaData(key, img))
                } else {
                    ApiResult.Err("验证码暂不可用，请稍后重试")
                }
            } else {
                ApiResult.Err(j.optString("msg", "验证码获取失败"))
            }
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "验证码获取失败")
        }
    }

    suspend fun forgotAccount(
        email: String,
        captchaKey: String,
        captcha: String,
    ): ApiResult<String> {
        return try {
            val j = postForm(
                "/api/app/auth/forgot/account",
                mapOf(
                    "email" to email,
                    "captcha_key" to captchaKey,
                    "captcha" to captcha,
                ),
            )
            if (j.optInt("code") == 200) {
                // The success value is the server's msg, which is empty when absent because no
                // default is given.
                ApiResult.Ok(j.optString("msg"))
            } else {
                ApiResult.Err(j.optString("msg", "发送失败"))
            }
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "发送失败")
        }
    }

    suspend fun forgotPasswordSend(
        email: String,
        username: String,
        captchaKey: String,
        captcha: String,
    ): ApiResult<String> {
        return try {
            val j = postForm(
                "/api/app/auth/forgot/password",
                mapOf(
                    "email" to email,
                    "username" to username,
                    "captcha_key" to captchaKey,
                    "captcha" to captcha,
                ),
            )
            if (j.optInt("code") == 200) {
                ApiResult.Ok(j.optString("msg"))
            } else {
                ApiResult.Err(j.optString("msg", "发送失败"))
            }
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "发送失败")
        }
    }

    suspend fun forgotPasswordReset(
        email: String,
        username: String,
        code: String,
        password: String,
        password2: String,
    ): ApiResult<String> {
        return try {
            // No local check compares password and password2; both are sent as given.
            val j = postForm(
                "/api/app/auth/forgot/reset",
                mapOf(
                    "email" to email,
                    "username" to username,
                    "code" to code,
                    "password" to password,
                    "password2" to password2,
                ),
            )
            if (j.optInt("code") == 200) {
                ApiResult.Ok(j.optString("msg"))
            } else {
                ApiResult.Err(j.optString("msg", "重置失败"))
            }
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "重置失败")
        }
    }

}

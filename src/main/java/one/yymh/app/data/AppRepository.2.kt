/*
 * Turns JSON from the app bootstrap and home endpoints into models wrapped in ApiResult. bootstrap
 * reads the site configuration, checks the image CDN origin and keeps it in a volatile field,
 * parses the genre lists and the optional user, and saves that user's theme key in preferences
 * before it returns. fetchHome builds the ads, banners and work lists with the shared parse
 * helpers. In both loaders a response code other than 200 gives an Err with the server message,
 * and any exception thrown becomes an Err as well.
 */
package one.yymh.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

// Parsers that turn JSON payloads into work, banner and user models, and the bootstrap and
// home loaders.
class AppRepository(private val prefs: AppPreferences) {
    /**
     * Only bootstrap writes this, on every call, so a rejected or missing cdn_site clears it back
     * to empty. Volatile makes the latest write visible to readers on other threads.
     */
    @Volatile
    private var imageCdn: String = ""

    private fun parseWork(obj: JSONObject, isNovel: Boolean = false): WorkItem {
        // Image falls back to cover and cover falls back to image, so one field is enough to fill
        // both. For example, image "" with cover "a.jpg" gives "a.jpg" for both before resolving.
        val image = obj.optString("image").ifBlank { obj.optString("cover") }
        return WorkItem(
            id = obj.optInt("id"),
            title = obj.optString("title"),
            image = resolveImageUrl(image),
            cover = resolveImageUrl(obj.optString("cover").ifBlank { image }),
            mhstatus = obj.optInt("mhstatus", 0),
            tjswitch = obj.optInt("tjswitch", 0),
            isjingpin = obj.optInt("isjingpin", 0),
            mark = obj.optInt("mark", 0),
            view = obj.optInt("view", 0),
            desc = obj.optString("desc"),
            auther = obj.optString("auther"),
            ticai = obj.optString("ticai"),
            pingfen = obj.optString("pingfen"),
            latest_chapter_title = obj.optString("latest_chapter_title"),
            isNovel = isNovel
        )
    }

    /**
     * Missing keys read as 0, so a comic counts as featured only when one of the flags is exactly
     * 1.
     */
    private fun JSONObject.isFeaturedComic(): Boolean =
        optInt("tjswitch") == 1 || optInt("isjingpin") == 1

    private fun parseWorkArray(arr: JSONArray?, isNovel: Boolean = false): List<WorkItem> {
        if (arr == null) return emptyList()
        // Null or non-object entries are skipped rather than failing the parse, so the list can be
        // shorter than the array.
        return (0 until arr.length()).mapNotNull { idx ->
            arr.optJSONObject(idx)?.let { parseWork(it, isNovel) }
        }
    }

    /**
     * Only banners trim the link and carry a title; the ads built inline in fetchHome keep the raw
     * link.
     */
    private fun parseBanner(obj: JSONObject): AdItem = AdItem(
        id = obj.optInt("id"),
        image = resolveImageUrl(obj.optString("image")),
        link = obj.optString("link").trim(),
        title = obj.optString("title")
    )

    /**
     * has_email is true only when the email text is non-blank and the has_email flag is not false;
     * a missing flag counts as true.
     */
    private fun parseUser(obj: JSONObject?): UserProfile? {
        if (obj == null) return null
        return UserProfile(
            id = obj.optInt("id"),
            username = obj.optString("username"),
            email = obj.optionalText("email"),
            has_email = obj.optionalText("email").isNotBlank() &&
                obj.optBoolean("has_email", true),
            // avatar_path is relative to the site root; headimage goes through the image CDN
            headimage = if (obj.has("avatar_path")) {
                // The added trailing slash makes a relative path resolve under the base path
                // instead of replacing its last segment. A blank path, or a base that fails to
                // parse, gives an empty string.
                obj.optString("avatar_path").trim().takeIf { it.isNotEmpty() }
                    ?.let { path ->
                        "${baseUrl()}/".toHttpUrlOrNull()?.resolve(path)?.toString()
                    }
                    ?: ""
            } else {
                // Only the presence of the avatar_path key picks the branch, so a blank
                // avatar_path still leaves headimage empty.
                resolveImageUrl(obj.optString("headimage"))
            },
            score = obj.optInt("score", 0),
            vip_active = obj.optBoolean("vip_active", false),
            vip_label = obj.optString("vip_label", "未开通"),
            vip_expired_at = obj.optDouble("vip", 0.0),
            myui = obj.optString("myui", "color-theme-pink").ifBlank { "color-theme-pink" },
            lxqd = obj.optInt("lxqd", 0),
        )
    }

    suspend fun bootstrap(): ApiResult<SiteBootstrap> {
        return try {
            val body = getJson("/api/app/bootstrap")
            // This return leaves the whole function with the server message, or the default
            // message when msg is absent.
            if (body.optInt("code") != 200) return ApiResult.Err(body.optString("msg", "加载配置失败"))
            val d = body.getJSONObject("data")
            // Only a plain https origin without credentials, query or fragment is accepted as CDN
            imageCdn = d.optString("cdn_site").trim().let { raw ->
                (if (raw.startsWith("//")) "https:$raw" else raw).toHttpUrlOrNull()?.takeIf {
                    // A protocol-relative value such as "//host/" gets https first and loses its
                    // trailing slash. A plain http origin fails isHttps and stores an empty
                    // string.
                    it.isHttps && it.username.isEmpty() && it.password.isEmpty() &&
                        it.query == null && it.fragment == null
                }?.toString()?.trimEnd('/')
            } ?: ""
            // Blank entries are kept here and filtered out when SiteBootstrap is built.
            val perm = mutableListOf<String>()
            d.optJSONArray("permanent_domains")?.let { a ->
                for (i in 0 until a.length()) perm.add(a.optString(i))
            }
            // Non-object entries are skipped; duplicate ids are kept as they come.
            val comic = mutableListOf<GenreItem>()
            d.optJSONArray("comic_ticais")?.let { a ->
                for (i in 0 until a.length()) a.optJSONObject(i)?.let { o ->
                    comic.add(GenreItem(o.optInt("id"), o.optString("name")))
                }
            }
            val novel = mutableListOf<GenreItem>()
            d.optJSONArray("novel_ticais")?.let { a ->
                for (i in 0 until a.length()) a.optJSONObject(i)?.let { o ->
                    novel.add(GenreItem(o.optInt("id"), o.optString("name")))
                }
            }
            val user = parseUser(d.optJSONObject("user"))
            // The theme is written only when a user object is present, and it is already
            // empty-safe because parseUser swaps a blank myui for the default.
            user?.let { prefs.setThemeKey(it.myui) }
            ApiResult.Ok(
                SiteBootstrap(
                    siteName = d.optString("site_name", "歪歪漫画"),
                    cdnSite = imageCdn,
                    permanentDomains = perm.filter { it.isNotBlank() },
                    officialEmail = d.optString("official_email"),
                    serviceEmail = d.optString("service_email"),
                    onlineSupportUrl = d.optString("online_support_url"),
                    noticeLatestId = d.optInt("notice_latest_id", 0),
                    comicTicais = comic,
                    novelTicais = novel,
                    user = user,
                    shelfUpdateCnt = d.optInt("shelf_update_cnt", 0),
                )
            )
        } catch (e: Throwable) {
            // Parse errors also land here, such as the throw from getJSONObject when data is
            // missing.
            ApiResult.Err(e.message ?: "网络连接失败")
        }
    }

    suspend fun fetchHome(): ApiResult<HomePayload> {
        return try {
            val body = getJson("/api/app/home")
            if (body.optInt("code") != 200) return ApiResult.Err(body.optString("msg", "首页加载失败"))
            // Throws when data is absent, and the catch below turns that into an Err.
            val d = body.getJSONObject("data")
            ApiResult.Ok(
                HomePayload(
                    adFirst = d.optJSONObject("ad1")?.let { o ->
                        AdItem(o.optInt("id"), resolveImageUrl(o.optString("image")), o.optString("link"))
                    },
                    adSecond = d.optJSONObject("ad2")?.let { o ->
                        AdItem(o.optInt("id"), resolveImageUrl(o.optString("image")), o.optString("link"))
                    },
                    banners = d.optJSONArray("banners")?.let { a ->
                        (0 until a.length()).mapNotNull { i ->
                            a.optJSONObject(i)?.let { parseBanner(it) }
                        }.filter { it.image.isNotBlank() }
                    } ?: emptyList(),
                    jphc = parseWorkArray(d.optJSONArray("jphc")),
                    mzsx = parseWorkArray(d.optJSONArray("mzsx")),
                    rmtj = parseWorkArray(d.optJSONArray("rmtj")),
                    cnxh = parseWorkArray(d.optJSONArray("cnxh")),
                    rankSales = parseWorkArray(d.optJSONArray("rank_sales")),
                )
            )
        } catch (e: Throwable) {
            // The default message is used when the thrown exception has no message.
            ApiResult.Err(e.message ?: "首页加载失败")
        }
    }

}

package one.yymh.app.data

import android.os.SystemClock
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppRepository(private val prefs: AppPreferences) {
    private val client = OkHttpClient.Builder()
        .dns(AppDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    fun baseUrl(): String = prefs.siteBaseUrl.trimEnd(*charArrayOf())

    private fun resolveUrl(path: String): String {
        val value = path.trim()
        return when {
            value.startsWith("http://") || value.startsWith("https://") -> value
            value.startsWith("//") -> "https:$value"
            else -> baseUrl() + if (value.startsWith("/")) value else "/$value"
        }
    }

    private fun resolveImageUrl(path: String): String {
        val value = path.trim().trimStart(*charArrayOf())
        if (value.isEmpty()) return ""
        return when {
            value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true) -> value
            value.startsWith("//") -> "https:$value"
            else -> imageCdn.ifEmpty { baseUrl() } + "/" + value.trimStart(*charArrayOf())
        }
    }

    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    fun imageClient(): OkHttpClient =
        client.newBuilder()
            .addNetworkInterceptor { chain ->
                val request = chain.request()
                val cdn = imageCdn.toHttpUrlOrNull()
                val site = baseUrl().toHttpUrlOrNull()
                val url = request.url
                val builder = request.newBuilder().removeHeader("Referer")
                // 只给图床域名带上站点 Referer。
                if (cdn != null && site != null && url.isHttps && url.host == cdn.host && url.port == cdn.port) {
                    builder.header("Referer", site.newBuilder().encodedPath("/").query(null).fragment(null).build().toString())
                }
                chain.proceed(builder.build())
            }
            .build()

    private val discoveryClient = client.newBuilder()
        .followRedirects(false)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    private var lastDiscovery: Long? = null

    suspend fun refreshApiOrigin(hot: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val previous = prefs.siteBaseUrl
        // 热路径节流：30 秒内不重复探测。
        val now = SystemClock.elapsedRealtime()
        if (hot && lastDiscovery?.let { now - it < 30_000L } == true) return@withContext false
        lastDiscovery = now

        val discoveredApis = linkedSetOf<String>()
        val failedEntries = mutableSetOf<String>()
        val failedApis = mutableSetOf<String>()
        fun connectionLink(value: String): String? = value.trim().toHttpUrlOrNull()
            ?.takeIf { it.isHttps && it.username.isEmpty() && it.password.isEmpty() && it.fragment == null }
            ?.toString()

        fun apiOrigin(value: String): String? = value.trim().toHttpUrlOrNull()
            ?.takeIf {
                it.isHttps && it.port == 443 && it.encodedPath == "/" && it.query == null &&
                    it.fragment == null && it.username.isEmpty() && it.password.isEmpty()
            }
            ?.toString()?.trimEnd(*charArrayOf())

        suspend fun readPublicJson(url: String): JSONObject? = try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build()
            discoveryClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) JSONObject(response.body?.string().orEmpty()) else null
            }
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        }

        suspend fun tryCandidates(candidates: Iterable<String>): Boolean {
            for (candidate in candidates) {
                if (!failedApis.add(candidate)) continue
                currentCoroutineContext().ensureActive()
                val data = readPublicJson("$candidate/api/app/bootstrap").takeIf {
                    it?.optInt("code") == 200 && it.optJSONObject("data") != null
                } ?: continue
                currentCoroutineContext().ensureActive()
                if (candidate != prefs.siteBaseUrl) prefs.updateApiOrigin(candidate)
                return true
            }
            return false
        }

        val connectionEntries = listOf(
            "https://entry-a.example/app-connection.json",
            "https://entry-b.example/app-connection.json",
            "https://entry-c.example/app-connection.json"
        ).take(3).mapNotNull(::connectionLink)
        val pendingEntries = (prefs.cachedConnectionLinks.mapNotNull(::connectionLink) + connectionEntries).toMutableList()
        var checkedEntries = 0

        while (pendingEntries.isNotEmpty() && checkedEntries < 32) {
            currentCoroutineContext().ensureActive()
            val entry = pendingEntries.removeAt(0)
            if (!failedEntries.add(entry)) continue
            checkedEntries++

            val config = readPublicJson(entry)?.let { ConnectionConfig.decode(it, "") } ?: continue
            val revision = config.optLong("revision")
            if (revision < prefs.connectionRevision) continue

            val origins = mutableListOf(config.optString("api_origin"))
            config.optJSONArray("backup_api_origins")?.let { array ->
                repeat(minOf(31, array.length())) { index -> origins += array.optString(index) }
            }
            val candidates = origins.mapNotNull(::apiOrigin).distinct()
            if (candidates.isEmpty()) continue
            discoveredApis += candidates

            val backups = config.optJSONArray("connection_urls")?.let { array ->
                (0 until minOf(12, array.length())).mapNotNull { index -> connectionLink(array.optString(index)) }.distinct()
            }
            if (tryCandidates(candidates)) {
                prefs.cachedApiOrigins = discoveredApis.toList()
                if ("".isNotBlank()) prefs.cacheConnectionLinks(backups, revision)
                return@withContext previous != prefs.siteBaseUrl
            }
            // 追加尚未检查过的线路源。
            if ("".isNotBlank()) pendingEntries += backups.orEmpty().filterNot(failedEntries::contains)
        }

        // 所有远程线路源都不可用时，退回本机缓存的 API。
        (listOf(prefs.siteBaseUrl) + prefs.cachedApiOrigins + "").mapNotNull(::apiOrigin)
            .also { tryCandidates(it) }
        previous != prefs.siteBaseUrl
    }

    private fun jsonResponse(response: Response): JSONObject {
        val text = response.body?.string().orEmpty()
        return try { JSONObject(text) } catch (e: JSONException) { throw IOException("${response.code}），请稍后重试") }
    }

    private suspend fun getJson(path: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(resolveUrl(path))
            .header("Accept", "application/json")
            .header("X-Requested-With", "XMLHttpRequest")
        val token = prefs.authToken
        if (token.isNotBlank()) request.header("Authorization", "Bearer $token")
        client.newCall(request.build()).execute().use(::jsonResponse)
    }

    private suspend fun postForm(path: String, values: Map<String, String>): JSONObject {
        val form = FormBody.Builder()
        values.forEach { (key, value) -> form.add(key, value) }
        return postBody(path, form.build())
    }

    private suspend fun postBody(path: String, body: RequestBody): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(resolveUrl(path))
            .post(body)
            .header("Accept", "application/json")
            .header("X-Requested-With", "XMLHttpRequest")
        val token = prefs.authToken
        if (token.isNotBlank()) request.header("Authorization", "Bearer $token")
        client.newCall(request.build()).execute().use(::jsonResponse)
    }

    /*
     * Turns JSON from the app bootstrap and home endpoints into models wrapped in ApiResult. bootstrap
     * reads the site configuration, checks the image CDN origin and keeps it in a volatile field,
     * parses the genre lists and the optional user, and saves that user's theme key in preferences
     * before it returns. fetchHome builds the ads, banners and work lists with the shared parse
     * helpers. In both loaders a response code other than 200 gives an Err with the server message,
     * and any exception thrown becomes an Err as well.
     */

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
            latestChapterTitle = obj.optString("latest_chapter_title"),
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
            hasEmail = obj.optionalText("email").isNotBlank() &&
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
            vipActive = obj.optBoolean("vip_active", false),
            vipLabel = obj.optString("vip_label", "未开通"),
            vipHours = obj.optDouble("vip", 0.0),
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
            user?.let { prefs.themeKey = it.myui }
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
                    ad1 = d.optJSONObject("ad1")?.let { o ->
                        AdItem(o.optInt("id"), resolveImageUrl(o.optString("image")), o.optString("link"))
                    },
                    ad2 = d.optJSONObject("ad2")?.let { o ->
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

    /*
     * Loads short work lists from the server: shuffled picks, "guess you like" picks that can leave
     * out one id, same-topic novel picks, three-section comic picks, ranked lists, and the four novel
     * home lists. Each call follows the same path. It sends a form POST through postForm, or a GET
     * through getJson for the novel home page. A reply whose "code" is not 200 becomes Err carrying
     * the server "msg" or a fallback text. Otherwise the arrays go to parseWorkArray and are wrapped
     * in Ok. runCatching turns any thrown exception into Err, so no call here throws to its caller.
     */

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

    /*
     * Wraps the app's JSON API endpoints for categories, rankings, update lists, search, suggestions
     * and hot searches, turning each response into WorkItem lists through getJson and parseWorkArray.
     * Paged calls return the items with a lastPage flag inside ApiResult, and any thrown exception
     * becomes Err with a fixed fallback message. Suggestion and hot-search calls return an empty list
     * on failure.
     */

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
                mostClicks = parseWorkArray(r.optJSONArray("most_clicks"), novel),
                mostConsumes = parseWorkArray(r.optJSONArray("most_consumes"), novel),
                mostFavorites = parseWorkArray(r.optJSONArray("most_favorites"), novel),
                mostSearch = parseWorkArray(r.optJSONArray("most_search"), novel),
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

    /*
     * Loads comic and novel details and comic chapter content from JSON endpoints and maps the
     * responses into WorkDetail and ComicChapterPayload values wrapped in ApiResult. Each fetch calls
     * getJson, checks the response "code", and parses the "data" object. Parsing is shared:
     * parseChapters serves both work types, and parseComments serves comics only. Any Throwable raised
     * while fetching or parsing becomes ApiResult.Err carrying the exception message, or a fixed
     * fallback text when the message is null, so callers never see an exception.
     */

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
            // lastChapter is the last chapter in the array's order, or null when there are no
            // chapters. updateDate keeps at most the first 10 characters of the text.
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
                xianmian = b.optInt("xianmian") == 1,
                isNovel = false,
                chapters = chapters,
                lastChapter = chapters.lastOrNull(),
                comments = comments,
                isSubscribed = data.optBoolean("is_subscribed", false),
                continueChapterId = data.optInt("continue_chapter_id", 0),
                lastReadTitle = data.optString("last_read_title"),
                firstChapterId = data.optInt("first_chapter_id", 0),
                isFeaturedComic = b.isFeaturedComic(),
                updateDate = b.optionalText("update_time").take(10),
            ))
        }
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "详情加载失败")
    }

    /**
     * Mirrors fetchBookDetail but reads the "novel" object. xianmian also accepts "isfree" equal to
     * 1, comments are always empty, and isFeaturedComic is not set here.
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
                xianmian = n.optInt("xianmian") == 1 || n.optInt("isfree") == 1,
                isNovel = true,
                chapters = chapters,
                lastChapter = chapters.lastOrNull(),
                comments = emptyList(),
                isSubscribed = data.optBoolean("is_subscribed", false),
                continueChapterId = data.optInt("continue_chapter_id", 0),
                lastReadTitle = data.optString("last_read_title"),
                firstChapterId = data.optInt("first_chapter_id", 0),
                updateDate = n.optionalText("update_time").take(10),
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
                    headimage = resolveImageUrl(o.optString("headimage")),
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
                    prevId = data.optInt("prev", 0),
                    nextId = data.optInt("next", 0),
                    images = images,
                ))
            }
        } catch (e: Throwable) {
            // Uses the chapter-specific fallback text when the caught exception has no message.
            ApiResult.Err(e.message ?: "章节加载失败")
        }

    /*
     * Wraps the app's API calls in suspend functions that return ApiResult instead of throwing. Each
     * one builds a path or form, fetches JSON through getJson or postForm, checks a status field and
     * maps the data into payload types. The chapter, purchase and subscribe endpoints treat code 200
     * as success, while the favorites endpoints check succ == 1. Any exception, including a missing
     * required JSON object, becomes an Err carrying the exception message or a fixed fallback text.
     * The object keeps no state, so the calls need no particular order.
     */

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
                    prevId = d.optInt("prev", 0),
                    nextId = d.optInt("next", 0),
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
                        workId = o.optInt("manhua_id"),
                        title = o.optString("title"),
                        image = resolveImageUrl(o.optString("image")),
                        desc = o.optString("desc"),
                        auther = o.optString("auther"),
                        mhstatus = o.optInt("mhstatus"),
                        mark = o.optInt("mark"),
                        view = o.optInt("view"),
                        lastChapter = o.optString("lastcapter"),
                        lastHistoryTitle = o.optString("last_history_title"),
                        lastReadAt = o.optString("last_read_at"),
                        updateTimeFromNow = o.optString("update_time_from_now"),
                        hasUpdate = o.optBoolean("has_update", false),
                        isNovel = type == 2,
                        isFeaturedComic = type == 1 && o.isFeaturedComic(),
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

    /*
     * Wraps the server's history, comment and login endpoints, sending requests through postForm or
     * getJson and mapping each JSON reply into an ApiResult. Every method catches any Throwable and
     * turns it into Err, using the exception message or a fixed fallback text, so callers receive
     * results instead of exceptions. Only login touches shared state: after a successful reply it
     * stores the token and theme key in prefs.
     */

    suspend fun fetchHistory(type: Int, start: Int, limit: Int): ApiResult<List<ShelfItem>> {
        return try {
            val json = postForm("/api/getHistory", mapOf("type" to type.toString(), "start" to start.toString(), "limit" to limit.toString()))
            // A reply whose code is not 200, or one that lacks a data array, comes back as Ok with
            // an empty list, not as Err.
            if (json.optInt("code") != 200) return ApiResult.Ok(emptyList())
            val arr = json.optJSONArray("data") ?: return ApiResult.Ok(emptyList())
            ApiResult.Ok((0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Flags follow the requested type: type 2 marks every item a novel, type 1
                // marks an item featured only when isFeaturedComic agrees, and hasUpdate is always
                // false here.
                ShelfItem(
                    id = o.optInt("id"),
                    workId = o.optInt("manhua_id"),
                    title = o.optString("title"),
                    image = resolveImageUrl(o.optString("image")),
                    desc = o.optString("desc"),
                    auther = o.optString("auther"),
                    mhstatus = o.optInt("mhstatus"),
                    mark = o.optInt("mark"),
                    view = o.optInt("view"),
                    lastChapter = o.optString("lastcapter"),
                    lastHistoryTitle = o.optString("last_history_title"),
                    lastReadAt = o.optString("last_read_at"),
                    updateTimeFromNow = o.optString("update_time_from_now"),
                    hasUpdate = false,
                    isNovel = type == 2,
                    isFeaturedComic = type == 1 && o.isFeaturedComic()
                )
            })
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "历史记录加载失败")
        }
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

    suspend fun fetchComments(manhuaId: Int, keyword: String, page: Int): ApiResult<Pair<List<CommentItem>, Boolean>> {
        return try {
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
    }

    suspend fun addComment(manhuaId: Int, content: String, score: Int): ApiResult<String> {
        return try {
            val params = mapOf("manhua_id" to manhuaId.toString(), "content" to content, "score" to score.toString())
            val json = postForm("/api/app/comment/add", params)
            if (json.optInt("code") != 200) return ApiResult.Err(json.optString("msg", "发布失败"))
            // On success the carried value is the server's msg, which may be empty.
            ApiResult.Ok(json.optString("msg"))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "发布失败")
        }
    }

    suspend fun login(username: String, password: String): ApiResult<UserProfile> {
        return try {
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

    /*
     * Wraps the server's account endpoints in suspend calls that return an ApiResult instead of
     * throwing. Each call sends a GET through getJson or form fields through postForm. A reply counts
     * as success only when its "code" field is 200. Otherwise the server's "msg" or the exception
     * message becomes an Err, with a fixed Chinese fallback. Only register and logout touch shared
     * state, writing the stored auth token through prefs.
     */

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
            prefs.authToken = token
            prefs.themeKey = user.myui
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
        prefs.authToken = ""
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

    /*
     * Wraps the app's user endpoints in suspend calls that each return an ApiResult, turning server
     * JSON into profile data, the shelf count, the invite link, task-center data and sign-in messages.
     * Every method sends its request through getJson or postForm and treats any code other than 200 as
     * an Err carrying the server's msg. Any Throwable, including a missing required JSON key, is
     * caught and also becomes an Err. The profile and theme calls write the theme key into the shared
     * AppPreferences, so the stored key follows the server's value.
     */

    // ===== Account / profile =====
    // -----------------------------------------------------------------------
    // 个人资料
    // -----------------------------------------------------------------------

    /** 获取用户资料：返回 (user, shelfUpdateCnt, inviteUrl)。 */
    suspend fun fetchProfile(): ApiResult<Triple<UserProfile, Int, String>> {
        return try {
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
                prefs.themeKey = user.myui
                ApiResult.Ok(
                    Triple(user, data.optInt("shelf_update_cnt", 0),
                        data.optString("invite_url"))
                )
            }
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "获取个人资料失败")
        }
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
            prefs.themeKey = myui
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

    /*
     * Wraps the user-account endpoints for invite records, paged consume records, and feedback listing
     * and submission, turning each JSON reply into typed items inside ApiResult. Every method follows
     * the same path: request, check that "code" equals 200, map the payload array entry by entry, and
     * otherwise return the server's "msg" or a default text. Any exception thrown along the way is
     * caught and returned as Err instead of escaping to the caller.
     */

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
                            capterId = o.optInt("capter_id"),
                            manhuaId = o.optInt("manhua_id"),
                            type = o.optInt("type"),
                            contentTitle = o.optString("content_title"),
                            contentImage = resolveImageUrl(o.optString("content_image")),
                            capterTitle = o.optString("capter_title"),
                            score = o.optInt("score"),
                            showtime = o.optString("showtime"),
                            // 仅漫画(type=1)读取 mhstatus
                            comicStatus = if (o.optInt("type") == 1 && !o.isNull("mhstatus")) {
                                // The isNull check keeps an explicit JSON null from becoming 0
                                // through optInt, so comicStatus stays null instead.
                                o.optInt("mhstatus")
                            } else {
                                null
                            },
                            // 仅漫画(type=1)判断是否推荐
                            isFeaturedComic = o.optInt("type") == 1 && o.isFeaturedComic(),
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
                            showtime = o.optString("showtime"),
                            image = resolveImageUrl(o.optString("image")),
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

    /*
     * Wraps the account and notice server calls and turns each JSON reply into an ApiResult. Every
     * method sends a form through postForm or a request through getJson. The account calls treat a
     * "code" of 200 as success, and every method maps any thrown exception to Err, using the exception
     * message or a fixed fallback. On success, changePassword also writes an empty auth token into
     * prefs.
     */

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
            prefs.authToken = ""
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

    /*
     * Loads the lucky wheel state, performs a draw, lists pay packages and creates pay orders over the
     * app API, turning JSON replies into typed ApiResult values. Each public call wraps the request
     * and the parsing in try, so any thrown exception becomes ApiResult.Err with its message or a
     * fixed fallback text. fetchLuckyInfo hands both pools to parsePool, which reads the same key from
     * the pool config and from the per-user state. createPayOrder checks both the gateway form and the
     * order number before it yields a PayOrder.
     */

    /**
     * getJSONObject throws when data, pools or state is missing, and the catch turns that into
     * Err. No code field is checked here, so an error reply only surfaces through that exception.
     */
    suspend fun fetchLuckyInfo(): ApiResult<LuckyInfoData> = try {
        val json = getJson("/api/app/lucky/info")
        val data = json.getJSONObject("data")
        val pools = data.getJSONObject("pools")
        val state = data.getJSONObject("state")
        val mine = mutableListOf<Pair<String, String>>()
        // A missing my_prizes array leaves the list empty. Non-object entries are skipped, and
        // absent fields become empty strings.
        data.optJSONArray("my_prizes")?.let { arr ->
            (0 until arr.length()).forEach { i ->
                val o = arr.optJSONObject(i) ?: return@forEach
                mine.add(o.optString("prize") to o.optString("showtime"))
            }
        }
        ApiResult.Ok(
            LuckyInfoData(
                isOpen = data.optBoolean("is_open"),
                minAmount = data.optInt("min_amount", 1),
                userScore = data.optInt("user_score", 0),
                coinPool = parsePool(pools, state, "coin"),
                vipPool = parsePool(pools, state, "vip"),
                myPrizes = mine,
            )
        )
    } catch (e: Throwable) {
        ApiResult.Err(e.message ?: "转盘数据加载失败")
    }

    /**
     * The key must exist in both pools and state, otherwise the JSONException reaches the caller's
     * catch. The weight w and miss default to 0.0.
     */
    private fun parsePool(pools: JSONObject, state: JSONObject, key: String): LuckyPoolState {
        val p = pools.getJSONObject(key)
        val s = state.getJSONObject(key)
        val prizes = mutableListOf<LuckyPrizeRange>()
        p.optJSONArray("prizes")?.let { arr ->
            (0 until arr.length()).forEach { i ->
                val o = arr.optJSONObject(i) ?: return@forEach
                prizes.add(LuckyPrizeRange(o.optInt("min"), o.optInt("max"), o.optString("label"), o.optDouble("w", 0.0)))
            }
        }
        return LuckyPoolState(
            name = p.optString("name"),
            unit = p.optString("unit"),
            eligible = s.optBoolean("eligible"),
            drawn = s.optBoolean("drawn"),
            prizes = prizes,
            missWeight = p.optDouble("miss", 0.0),
        )
    }

    suspend fun drawLucky(pool: String): ApiResult<LuckyDrawResult> {
        return try {
            val json = postForm("/api/app/lucky/draw", mapOf("pool" to pool))
            // optInt yields 0 when code is absent, so a reply without a code counts as failure. The
            // return exits the whole function with Err.
            if (json.optInt("code") != 200) {
                return ApiResult.Err(json.optString("msg", "抽奖失败"))
            }
            val data = json.getJSONObject("data")
            ApiResult.Ok(
                LuckyDrawResult(
                    won = data.optBoolean("win"),
                    amount = data.optInt("amount"),
                    label = data.optString("label"),
                )
            )
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "抽奖失败")
        }
    }

    suspend fun fetchPayPackages(): ApiResult<Pair<List<PayPackageItem>, UserProfile>> {
        return try {
            val json = getJson("/api/app/pay/packages")
            if (json.optInt("code") != 200) {
                // Unlike the other calls, this Err also carries the numeric code.
                return ApiResult.Err(json.optString("msg", "加载失败"), json.optInt("code"))
            }
            val data = json.getJSONObject("data")
            // A missing packages array still gives Ok with an empty list.
            val arr = data.optJSONArray("packages") ?: JSONArray()
            val items = mutableListOf<PayPackageItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                items.add(
                    PayPackageItem(
                        id = o.optInt("id"),
                        title = o.optString("title"),
                        intro = o.optString("intro"),
                        price = o.optString("price"),
                        typeStatus = o.optInt("type_status"),
                        isHot = o.optInt("ishotswitch") == 1,
                        isRecommended = o.optInt("istjswitch") == 1,
                        isSelectedByDefault = o.optInt("iszjswitch") == 1,
                        coinReward = o.optInt("addcoin"),
                        vipHours = o.optInt("addvip"),
                    )
                )
            }
            // A reply without a user object is an Err, since the pay centre needs the balance.
            ApiResult.Ok(items to (parseUser(data.optJSONObject("user")) ?: return ApiResult.Err("用户信息解析失败")))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "加载失败")
        }
    }

    /**
     * @param retryOrder 要重发的原订单号；传 null 表示首次创建。
     */
    suspend fun createPayOrder(proId: Int, payType: Int, retryOrder: String? = null): ApiResult<PayOrder> {
        return try {
            val params = mutableMapOf(
                "pro_id" to proId.toString(),
                "paytype" to payType.toString(),
            )
            // retry_order is sent only when retrying; a first creation posts just pro_id and paytype.
            if (retryOrder != null) params["retry_order"] = retryOrder
            val json = postForm("/api/app/pay/create", params)
            if (json.optInt("code") != 200) {
                return ApiResult.Err(json.optString("msg", "下单失败"))
            }
            val data = json.getJSONObject("data")
            // A missing or blank form_html becomes null, and the elvis then returns Err.
            val formHtml = data.optString("form_html").ifBlank { null }
                ?: return ApiResult.Err("支付网关未返回收银台，请稍后重试")
            // With retryOrder "A1", a reply of "A2" fails, while a first creation accepts any
            // non-blank number.
            val orderId = data.optString("ordernums").ifBlank { null }
                ?.takeIf { retryOrder == null || it == retryOrder } // 重发场景必须原样回到原订单
                ?: return ApiResult.Err("订单号异常，请返回充值中心确认")
            // supports_retry is false when absent.
            ApiResult.Ok(PayOrder(orderId, formHtml, data.optBoolean("supports_retry")))
        } catch (e: Throwable) {
            ApiResult.Err(e.message ?: "下单失败")
        }
    }
}

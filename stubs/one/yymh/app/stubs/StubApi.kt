/*
 * The API replacement's endpoints (notes: the app's HTTP contract), worked for real from the seed
 * with all state in memory: accounts with hashed passwords and Bearer tokens, one-time captchas and
 * mailed codes, favourites, history and reading progress, chapter purchases against the balance,
 * consume records, comments, daily sign-in, invites, the lucky draw, orders, feedback, notices,
 * themes, search, categories, ranks and update pages. Answers keep the envelopes the app reads.
 */
package one.yymh.app.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class StubApi(seed: Seed) {
    private val zone = ZoneId.of("Asia/Shanghai")
    private val random = SecureRandom()
    private val s = seed.json
    val mail = Mail()
    val billing = Billing()
    /** Stats pings received, by type (install, open). */
    val stats = mutableMapOf<String, Int>()

    class Chapter(val id: Int, val work: Work, val sort: Int, val price: Int) {
        val title = if (work.novel) "第${sort}章" else "第${sort}话"
    }

    class Work(val o: JSONObject) {
        val id = o.getInt("id")
        val novel = o.getInt("type") == 2
        val title: String = o.getString("title")
        val chapters = o.getJSONArray("chapters").let { a -> (0 until a.length()).map { Chapter(id * 100 + it + 1, this, it + 1, a.getInt(it)) } }
        var mark = o.getInt("mark")
        var view = o.getInt("view")
        var sales = 0
        var searched = 0
        fun sections(): List<String> = o.getJSONArray("sections").let { a -> (0 until a.length()).map { a.getString(it) } }
    }

    class User(val id: Int, var username: String, var passwordHash: String, var email: String) {
        var score = 0
        var vipUntil = 0L
        var myui = "color-theme-pink"
        var streak = 0
        var lastSign: LocalDate? = null
        val signed = mutableSetOf<LocalDate>()
        val invites = mutableListOf<JSONObject>()
        val prizes = mutableListOf<JSONObject>()
    }

    class Subscription(val id: Int, val userId: Int, val work: Work, var seenAt: Long)
    class History(val id: Int, val userId: Int, val work: Work, var chapter: Chapter, var time: Long)
    class Comment(val id: Int, val userId: Int, val work: Work, val content: String, val score: Int, val time: Long)
    class Feedback(val id: Int, val userId: Int, val content: String, val contact: String, val image: String, val time: Long, var reply: String = "")

    private val works = s.getJSONArray("works").objects().map(::Work)
    private val chapters = works.flatMap { it.chapters }.associateBy { it.id }
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val captchas = linkedMapOf<String, String>()
    private val codes = mutableMapOf<String, String>()
    private val subscriptions = mutableListOf<Subscription>()
    private val history = mutableListOf<History>()
    private val purchases = mutableSetOf<Pair<Int, Int>>()
    private val consume = mutableListOf<JSONObject>()
    private val comments = mutableListOf<Comment>()
    private val feedback = mutableListOf<Feedback>()
    private val draws = mutableSetOf<Triple<Int, String, LocalDate>>()
    private val uploads = mutableMapOf<String, ByteArray>()
    private var nextId = 1
    private val startedAt = System.currentTimeMillis()
    /** The package announced by /api/app/update and its SHA-256 (tests may change it). */
    var updatePackage = "歪歪漫画 ${s.getJSONObject("update").getString("version_name")} 安装包".repeat(64).toByteArray()
    var updateSha256 = sha256(updatePackage)

    init {
        s.getJSONArray("users").objects().forEach { u ->
            val user = newUser(u.getString("username"), u.getString("password"), u.optString("email"))
            user.score = u.optInt("score")
            u.optJSONArray("favourites")?.let { a ->
                // Subscribed yesterday, so works updated today count as shelf updates.
                for (i in 0 until a.length()) subscriptions += Subscription(nextId++, user.id, work(a.getInt(i))!!, startedAt - 86_400_000L)
            }
            u.optJSONArray("invites")?.objects()?.forEach { user.invites += it }
            u.optJSONArray("feedback")?.objects()?.forEach {
                feedback += Feedback(nextId++, user.id, it.getString("content"), it.optString("contact"), "", startedAt, it.optString("reply"))
            }
        }
    }

    // ---------- helpers ----------

    private fun today(): LocalDate = LocalDate.now(zone)
    private fun time(ms: Long): String = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun hash(password: String, salt: String) = salt + ":" + sha256((salt + password).toByteArray())
    private fun checkPassword(user: User, password: String) = hash(password, user.passwordHash.substringBefore(':')) == user.passwordHash
    private fun newSalt() = ByteArray(8).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun newUser(name: String, password: String, email: String) =
        User(nextId++, name, hash(password, newSalt()), email).also { users += it }
    private fun work(id: Int) = works.firstOrNull { it.id == id }
    private fun digits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")
    private fun isVip(u: User) = u.vipUntil > System.currentTimeMillis()
    private fun updateTime(w: Work) = today().minusDays(w.o.optLong("updated_days_ago")).toString() + " 00:00:00"
    private fun updatedAt(w: Work) = today().minusDays(w.o.optLong("updated_days_ago")).atStartOfDay(zone).toInstant().toEpochMilli()

    private fun ok(data: Any? = JSONObject(), msg: String = "ok") = StubResponse.json(JSONObject().put("code", 200).put("msg", msg).put("data", data ?: JSONObject.NULL))
    private fun err(msg: String, code: Int = 400) = StubResponse.json(JSONObject().put("code", code).put("msg", msg))

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("username", u.username).put("email", u.email)
        .put("has_email", u.email.isNotBlank()).put("headimage", "img/avatar-${u.id}.png").put("score", u.score)
        .put("vip_active", isVip(u)).put("vip_label", if (isVip(u)) "VIP 至 " + time(u.vipUntil) else "未开通")
        .put("vip", if (isVip(u)) (u.vipUntil - System.currentTimeMillis()) / 3_600_000.0 else 0.0)
        .put("myui", u.myui).put("lxqd", u.streak)

    private fun workJson(w: Work) = JSONObject().put("id", w.id).put("title", w.title).put("image", "img/cover-${w.id}.png")
        .put("cover", "img/cover-${w.id}.png").put("mhstatus", w.o.getInt("mhstatus")).put("tjswitch", w.o.getInt("tjswitch"))
        .put("isjingpin", w.o.getInt("isjingpin")).put("mark", w.mark).put("view", w.view).put("desc", w.o.getString("desc"))
        .put("auther", w.o.getString("auther")).put("ticai", genreName(w)).put("pingfen", w.o.getString("pingfen"))
        .put("latest_chapter_title", w.chapters.last().title)

    private fun genreName(w: Work): String = (s.getJSONArray("comic_ticais").objects() + s.getJSONArray("novel_ticais").objects())
        .firstOrNull { it.getInt("id") == w.o.getInt("ticai") }?.getString("name").orEmpty()

    private fun array(list: List<Work>) = JSONArray(list.map(::workJson))
    private fun comics() = works.filter { !it.novel }
    private fun novels() = works.filter { it.novel }
    private fun page(list: List<Work>, page: Int, size: Int = 10): Pair<JSONArray, Boolean> {
        val from = (page.coerceAtLeast(1) - 1) * size
        return array(list.drop(from).take(size)) to (from + size >= list.size)
    }

    private fun unlocked(u: User?, c: Chapter): Boolean =
        c.price <= 0 || c.work.o.optInt("xianmian") == 1 || (u != null && (isVip(u) || (u.id to c.id) in purchases))

    private fun buy(u: User, c: Chapter): String? {
        if (unlocked(u, c)) return null
        if (u.score < c.price) return "书币不足，请先充值"
        u.score -= c.price
        purchases += u.id to c.id
        c.work.sales++
        consume.add(0, JSONObject().put("user", u.id).put("capter_id", c.id).put("manhua_id", c.work.id).put("type", if (c.work.novel) 2 else 1)
            .put("content_title", c.work.title).put("content_image", "img/cover-${c.work.id}.png").put("capter_title", c.title)
            .put("score", c.price).put("showtime", time(System.currentTimeMillis()))
            .put("mhstatus", if (c.work.novel) JSONObject.NULL else c.work.o.getInt("mhstatus"))
            .put("tjswitch", c.work.o.getInt("tjswitch")).put("isjingpin", c.work.o.getInt("isjingpin")))
        return null
    }

    private fun checkCaptcha(r: StubRequest): Boolean {
        val expected = captchas.remove(r.param("captcha_key")) ?: return false
        return expected.equals(r.param("captcha").trim(), ignoreCase = true)
    }

    /** The answer of a captcha that has not been used yet (a run reads it here). */
    fun captchaAnswer(key: String): String? = captchas[key]

    /** The answer of the captcha issued last, while it is unused. */
    fun lastCaptchaAnswer(): String? = synchronized(this) { captchas.values.lastOrNull() }

    // ---------- dispatch ----------

    fun handle(r: StubRequest): StubResponse = synchronized(this) { route(r, r.token?.let { tokens[it] }?.let { id -> users.firstOrNull { it.id == id } }) }

    private fun route(r: StubRequest, u: User?): StubResponse {
        when (r.host) {
            "entry-a.example", "entry-b.example", "entry-c.example" -> return if (r.path == "/app-connection.json") {
                StubResponse.json(JSONObject().put("revision", 1).put("api_origin", "https://api.example/").put("backup_api_origins", JSONArray()))
            } else StubResponse(404, "text/plain", ByteArray(0))
            "stats.example" -> {
                val type = r.query["type"].orEmpty()
                if (r.method != "POST" || type !in setOf("install", "open")) return err("bad request")
                stats[type] = (stats[type] ?: 0) + 1
                return ok()
            }
            "cdn.example" -> return when {
                r.path.startsWith("/img/") -> StubResponse.png(Pictures.placeholder(r.path))
                r.path.startsWith("/upload/") -> uploads[r.path]?.let { StubResponse(200, "image/*", it) } ?: StubResponse(404, "text/plain", ByteArray(0))
                r.path.startsWith("/app/") -> StubResponse(200, "application/vnd.android.package-archive", updatePackage)
                else -> StubResponse(404, "text/plain", ByteArray(0))
            }
            "pay.example" -> return StubResponse.html(billing.gatewayPage(r.param("order")))
        }
        return api(r, u) ?: err("not found", 404)
    }

    private fun needUser(u: User?): StubResponse? = if (u == null) err("请先登录", 401) else null

    private fun api(r: StubRequest, u: User?): StubResponse? = when (r.path) {
        "/api/app/bootstrap" -> ok(JSONObject().put("cdn_site", "https://cdn.example").put("permanent_domains", JSONArray(listOf("api.example")))
            .put("comic_ticais", s.getJSONArray("comic_ticais")).put("novel_ticais", s.getJSONArray("novel_ticais"))
            .put("user", u?.let(::userJson) ?: JSONObject.NULL).put("site_name", s.getString("site_name"))
            .put("official_email", s.getString("official_email")).put("service_email", s.getString("service_email"))
            .put("online_support_url", "https://api.example/support").put("notice_latest_id", s.getJSONArray("notices").objects().maxOf { it.getInt("id") })
            .put("shelf_update_cnt", u?.let { shelfUpdates(it) } ?: 0))
        "/api/app/update" -> s.getJSONObject("update").let { up ->
            ok(JSONObject().put("version_code", up.getInt("version_code")).put("version_name", up.getString("version_name"))
                .put("download_url", "https://cdn.example/app/yymh-${up.getString("version_name")}.apk").put("sha256", updateSha256).put("notes", up.getString("notes")))
        }
        "/api/app/home" -> {
            val banners = s.getJSONArray("banners")
            ok(JSONObject().put("ad1", JSONObject().put("id", 1).put("image", "img/ad-1.png").put("link", "/book/2"))
                .put("ad2", JSONObject().put("id", 2).put("image", "img/ad-2.png").put("link", "/book/3"))
                .put("banners", banners).put("jphc", array(section("jphc"))).put("mzsx", array(section("mzsx")))
                .put("rmtj", array(section("rmtj"))).put("cnxh", array(section("cnxh"))).put("rank_sales", array(comics().sortedByDescending { it.sales * 1000 + it.view })))
        }
        "/api/getJphc" -> ok(array(comics().shuffled(random).take(r.int("limit").coerceAtLeast(1))))
        "/api/getCnxh" -> {
            val self = work(r.int("exclude"))
            val others = comics().filter { it.id != self?.id }
            if (r.param("context") == "comic_detail") {
                val keywords = self?.o?.getJSONArray("keywords")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
                ok(JSONObject().put("tags", array(others.filter { w -> w.o.getJSONArray("keywords").let { a -> (0 until a.length()).any { a.getString(it) in keywords } } }))
                    .put("genre", array(others.filter { it.o.getInt("ticai") == self?.o?.getInt("ticai") }))
                    .put("suggestions", array(others.shuffled(random).take(3))))
            } else ok(array(others.shuffled(random).take(r.int("limit").coerceAtLeast(1))))
        }
        "/api/getSameTicai" -> work(r.int("id")).let { self ->
            ok(array(novels().filter { it.id != self?.id && it.o.getInt("ticai") == self?.o?.getInt("ticai") }.shuffled(random).take(r.int("limit").coerceAtLeast(1))))
        }
        "/api/getBook" -> ok(array(when (r.param("home_rank")) {
            "mark", "favorites" -> comics().sortedByDescending { it.mark }
            "finished" -> comics().filter { it.o.getInt("mhstatus") == 1 }
            "serialized" -> comics().filter { it.o.getInt("mhstatus") == 0 }
            else -> comics().sortedByDescending { it.sales * 1000 + it.view }
        }))
        "/api/app/novel/home" -> ok(JSONObject().put("recommend", array(novels().filter { "recommend" in it.sections() }))
            .put("newest", array(novels().sortedBy { it.o.optInt("updated_days_ago") })).put("hot", array(novels().filter { "hot" in it.sections() }))
            .put("finish", array(novels().filter { it.o.getInt("mhstatus") == 1 })))
        "/api/cate" -> {
            val (cate, tag, done, order, pageNo) = r.param("tp").split('-').map { it.toIntOrNull() ?: 0 } + List(5) { 0 }
            val list = (if (cate == 2) novels() else comics())
                .filter { tag == 0 || it.o.getInt("ticai") == tag }.filter { done == 2 || it.o.getInt("mhstatus") == done }
                .let { l -> when (order) { 1 -> l.sortedByDescending { it.view }; 2 -> l.sortedByDescending { it.id }; else -> l.sortedBy { it.o.optInt("updated_days_ago") } } }
            val (items, last) = page(list, pageNo, 2)
            StubResponse.json(JSONObject().put("result", JSONObject().put("list", items).put("lastPage", last)))
        }
        "/api/rank" -> {
            val list = if (r.int("type") == 2) novels() else comics()
            StubResponse.json(JSONObject().put("lastPage", true).put("result", JSONObject()
                .put("most_clicks", array(list.sortedByDescending { it.view })).put("most_consumes", array(list.sortedByDescending { it.sales * 1000 + it.view }))
                .put("most_favorites", array(list.sortedByDescending { it.mark })).put("most_search", array(list.sortedByDescending { it.searched * 1000 + it.view }))))
        }
        "/api/getpage" -> {
            val parts = r.param("tp").split('-')
            val day = parts.getOrNull(0)?.toIntOrNull() ?: 0
            val slug = parts.getOrNull(1).orEmpty()
            val list = comics().filter { it.o.optInt("updated_days_ago") == day }.filter { w ->
                when (slug) {
                    "recommend" -> w.o.getInt("tjswitch") == 1
                    "competitive" -> w.o.getInt("isjingpin") == 1
                    "vip" -> w.chapters.any { it.price > 0 }
                    "newest", "" -> true
                    else -> slug in w.sections()
                }
            }
            val (items, last) = page(list, parts.getOrNull(2)?.toIntOrNull() ?: 1)
            StubResponse.json(JSONObject().put("result", JSONObject().put("list", items).put("lastPage", last)))
        }
        "/api/search" -> {
            val k = r.param("k").trim()
            val list = (if (r.int("type") == 2) novels() else comics()).filter { it.title.contains(k) || it.o.getString("auther").contains(k) }
                .filter { r.int("t") == 0 || it.o.getInt("ticai") == r.int("t") }
            list.forEach { it.searched++ }
            val (items, last) = page(list, r.int("page"))
            ok(JSONObject().put("list", items).put("lastPage", last))
        }
        "/api/suggest" -> ok(array((if (r.int("type") == 2) novels() else comics()).filter { r.param("k").isNotBlank() && it.title.contains(r.param("k").trim()) }.take(10)))
        "/api/searchtop" -> ok(array((if (r.int("type") == 2) novels() else comics()).sortedByDescending { it.searched * 1000 + it.view }.take(6)))
        "/api/app/book/detail", "/api/app/novel/detail" -> detail(r, u, r.path.contains("novel"))
        "/api/app/book/chapter", "/api/app/novel/chapter" -> chapter(r, u, r.path.contains("novel"))
        "/api/app/book/buy", "/api/app/novel/buy" -> needUser(u) ?: run {
            val c = chapters[r.int("id")]?.takeIf { it.work.novel == r.path.contains("novel") } ?: return err("章节不存在", 404)
            buy(u!!, c)?.let { err(it) } ?: ok(JSONObject().put("score", u.score), "购买成功")
        }
        "/user/subscribe" -> needUser(u) ?: run {
            val w = work(r.int("manhua_id")) ?: return err("作品不存在", 404)
            val existing = subscriptions.firstOrNull { it.userId == u!!.id && it.work == w }
            if (existing != null) { subscriptions.remove(existing); w.mark--; ok(JSONObject().put("subscribed", false), "已取消订阅") }
            else { subscriptions += Subscription(nextId++, u!!.id, w, System.currentTimeMillis()); w.mark++; ok(JSONObject().put("subscribed", true), "已加入书架") }
        }
        "/api/favoriteList" -> if (u == null) StubResponse.json(JSONObject().put("succ", 0).put("msg", "请先登录")) else {
            val parts = r.param("tp").split('-')
            val novel = parts.getOrNull(0) == "2"
            val mine = subscriptions.filter { it.userId == u.id && it.work.novel == novel }.filter { r.param("updates") != "1" || updatedAt(it.work) > it.seenAt }
            val from = ((parts.getOrNull(1)?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * 10
            val rows = mine.drop(from).take(10).map { sub -> shelfRow(sub.id, sub.work, u).put("has_update", updatedAt(sub.work) > sub.seenAt) }
            StubResponse.json(JSONObject().put("succ", 1).put("result", JSONObject().put("data", JSONArray(rows)).put("lastPage", from + 10 >= mine.size)))
        }
        "/api/delSubscribe" -> if (u == null) StubResponse.json(JSONObject().put("succ", 0).put("msg", "请先登录")) else {
            val removed = subscriptions.removeIf { it.id == r.int("id") && it.userId == u.id }
            StubResponse.json(JSONObject().put("succ", if (removed) 1 else 0).put("msg", if (removed) "已移出书架" else "记录不存在"))
        }
        "/api/getHistory" -> needUser(u) ?: run {
            val novel = r.param("type") == "2"
            val rows = history.filter { it.userId == u!!.id && it.work.novel == novel }.sortedByDescending { it.time }
                .drop(r.int("start")).take(r.int("limit").takeIf { it > 0 } ?: 30).map { shelfRow(it.id, it.work, u!!) }
            ok(JSONArray(rows))
        }
        "/api/delHistory" -> needUser(u) ?: if (history.removeIf { it.id == r.int("id") && it.userId == u!!.id }) {
            StubResponse.json(JSONObject().put("code", 1).put("msg", "已删除"))
        } else err("记录不存在")
        "/api/app/comments" -> {
            val list = comments.filter { it.work.id == r.int("manhua_id") && it.content.contains(r.param("keyword")) }.sortedByDescending { it.time }
            val from = (r.int("page").coerceAtLeast(1) - 1) * 10
            ok(JSONObject().put("list", JSONArray(list.drop(from).take(10).map(::commentJson))).put("lastPage", from + 10 >= list.size))
        }
        "/api/app/comment/add" -> needUser(u) ?: run {
            val w = work(r.int("manhua_id")) ?: return err("作品不存在", 404)
            val content = r.param("content").trim()
            if (content.isEmpty()) return err("请填写评论内容")
            if (r.int("score") !in 1..5) return err("请选择 1 到 5 星")
            comments += Comment(nextId++, u!!.id, w, content.take(500), r.int("score"), System.currentTimeMillis())
            ok(msg = "评论发布成功")
        }
        else -> accountApi(r, u)
    }

    private fun section(key: String) = comics().filter { key in it.sections() }

    private fun shelfUpdates(u: User) = subscriptions.count { it.userId == u.id && updatedAt(it.work) > it.seenAt }

    private fun shelfRow(id: Int, w: Work, u: User): JSONObject {
        val last = history.filter { it.userId == u.id && it.work == w }.maxByOrNull { it.time }
        return workJson(w).put("id", id).put("manhua_id", w.id).put("lastcapter", w.chapters.last().title)
            .put("last_history_title", last?.chapter?.title.orEmpty()).put("last_read_at", last?.let { time(it.time) }.orEmpty())
            .put("update_time_from_now", if (w.o.optInt("updated_days_ago") == 0) "今天更新" else "${w.o.optInt("updated_days_ago")} 天前更新")
    }

    private fun commentJson(c: Comment) = JSONObject().put("id", c.id).put("manhua_id", c.work.id).put("work_title", c.work.title)
        .put("username", users.first { it.id == c.userId }.username).put("headimage", "img/avatar-${c.userId}.png").put("content", c.content)
        .put("score", c.score).put("reply", "").put("time_text", time(c.time))

    private fun detail(r: StubRequest, u: User?, novel: Boolean): StubResponse {
        val w = work(r.int("id"))?.takeIf { it.novel == novel } ?: return err("作品不存在", 404)
        w.view++
        val last = u?.let { user -> history.filter { it.userId == user.id && it.work == w }.maxByOrNull { it.time } }
        val book = workJson(w).put("status_text", if (w.o.getInt("mhstatus") == 1) "已完结" else "连载中").put("ticai_title", genreName(w))
            .put("keywords", w.o.getJSONArray("keywords")).put("xianmian", w.o.optInt("xianmian")).put("update_time", updateTime(w))
        return ok(JSONObject().put(if (novel) "novel" else "book", book)
            .put("chapters", JSONArray(w.chapters.map { c ->
                JSONObject().put("id", c.id).put(if (novel) "novel_id" else "manhua_id", w.id).put("title", c.title).put("sort", c.sort)
                    .put("isvip", if (c.price > 0) 1 else 0).put("score", c.price).put("buy", if (unlocked(u, c)) 1 else 0)
                    .put("update_time", updateTime(w)).put("preview_image", if (novel) "" else "img/page-${c.id}-1.png")
            }))
            .put("comments", JSONArray(comments.filter { it.work == w }.sortedByDescending { it.time }.take(20).map(::commentJson)))
            .put("is_subscribed", u != null && subscriptions.any { it.userId == u.id && it.work == w })
            .put("continue_chapter_id", last?.chapter?.id ?: 0).put("last_read_title", last?.chapter?.title.orEmpty())
            .put("first_chapter_id", w.chapters.first().id))
    }

    private fun chapter(r: StubRequest, u: User?, novel: Boolean): StubResponse {
        val c = chapters[r.int("id")]?.takeIf { it.work.novel == novel } ?: return err("章节不存在", 404)
        if (u != null && r.param("auto_buy") == "1") buy(u, c)
        val open = unlocked(u, c)
        if (u != null) {
            // Reading records the progress and marks the work's updates as seen.
            history.firstOrNull { it.userId == u.id && it.work == c.work }?.also { it.chapter = c; it.time = System.currentTimeMillis() }
                ?: history.add(History(nextId++, u.id, c.work, c, System.currentTimeMillis()))
            subscriptions.filter { it.userId == u.id && it.work == c.work }.forEach { it.seenAt = System.currentTimeMillis() }
        }
        val index = c.work.chapters.indexOf(c)
        val data = JSONObject().put("id", c.id).put(if (novel) "novel_id" else "manhua_id", c.work.id).put("title", c.title).put("work_title", c.work.title)
            .put("locked", !open).put("price", c.price).put("user_score", u?.score ?: 0)
            .put("free_reason", when { c.price <= 0 -> "免费章节"; c.work.o.optInt("xianmian") == 1 -> "限时免费"; u != null && isVip(u) -> "VIP 免费"; else -> "购买后永久阅读" })
            .put("is_subscribed", u != null && subscriptions.any { it.userId == u.id && it.work == c.work })
            .put("prev", c.work.chapters.getOrNull(index - 1)?.id ?: 0).put("next", c.work.chapters.getOrNull(index + 1)?.id ?: 0)
        if (novel) {
            val paragraphs = if (open) (1..6).map { "${c.work.title}·${c.title}，第 $it 段。夜色渐深，故事仍在继续。" } else emptyList()
            data.put("paragraphs", JSONArray(paragraphs)).put("content_error", "").put("word_count", paragraphs.sumOf { it.length })
        } else {
            data.put("images", JSONArray(if (open) (1..4).map { "img/page-${c.id}-$it.png" } else emptyList()))
        }
        return ok(data)
    }

    private fun accountApi(r: StubRequest, u: User?): StubResponse? = when (r.path) {
        "/api/app/auth/captcha" -> {
            val key = digits(12)
            val code = digits(4)
            captchas[key] = code
            ok(JSONObject().put("captcha_key", key).put("image_base64", java.util.Base64.getEncoder().encodeToString(Pictures.captcha(code))))
        }
        "/api/app/auth/login" -> {
            val user = users.firstOrNull { it.username == r.param("username").trim() }
            if (user == null || !checkPassword(user, r.param("password"))) err("用户名或密码错误") else issue(user, "登录成功")
        }
        "/api/app/auth/register" -> {
            val name = r.param("username").trim()
            when {
                !checkCaptcha(r) -> err("验证码错误")
                name.length !in 3..20 -> err("用户名需为 3-20 个字符")
                r.param("password").length < 6 -> err("密码至少 6 位")
                r.param("password") != r.param("password2") -> err("两次输入的密码不一致")
                users.any { it.username == name } -> err("用户名已存在")
                else -> issue(newUser(name, r.param("password"), ""), "注册成功")
            }
        }
        "/api/app/auth/logout" -> { r.token?.let(tokens::remove); ok(msg = "已退出") }
        "/api/app/auth/forgot/account" -> {
            val email = r.param("email").trim()
            val user = users.firstOrNull { it.email.equals(email, true) && email.isNotEmpty() }
            when {
                !checkCaptcha(r) -> err("验证码错误")
                user == null -> err("该邮箱未绑定账号")
                else -> { mail.send(email, "找回账号", "你的用户名是 ${user.username}"); ok(msg = "账号找回邮件已发送") }
            }
        }
        "/api/app/auth/forgot/password" -> {
            val email = r.param("email").trim()
            val user = users.firstOrNull { it.email.equals(email, true) && email.isNotEmpty() && it.username == r.param("username").trim() }
            when {
                !checkCaptcha(r) -> err("验证码错误")
                user == null -> err("邮箱与用户名不匹配")
                else -> digits(6).let { code -> codes["reset:${user.id}"] = code; mail.send(email, "重置密码", "验证码 $code", code); ok(msg = "验证码已发送") }
            }
        }
        "/api/app/auth/forgot/reset" -> {
            val user = users.firstOrNull { it.email.equals(r.param("email").trim(), true) && it.username == r.param("username").trim() }
            when {
                user == null || codes["reset:${user.id}"] == null || codes["reset:${user.id}"] != r.param("code").trim() -> err("验证码错误或已失效")
                r.param("password").length < 6 -> err("密码至少 6 位")
                r.param("password") != r.param("password2") -> err("两次输入的密码不一致")
                else -> {
                    codes.remove("reset:${user.id}")
                    user.passwordHash = hash(r.param("password"), newSalt())
                    tokens.values.removeIf { it == user.id }
                    ok(msg = "密码已重置")
                }
            }
        }
        else -> notices(r) ?: u?.let { userApi(r, it) } ?: if (r.path.startsWith("/api/app/user/") || r.path.startsWith("/api/app/lucky/") || r.path.startsWith("/api/app/pay/")) {
            if (r.path == "/api/app/lucky/info") luckyInfo(null) else err("请先登录", 401)
        } else null
    }

    private fun issue(user: User, msg: String): StubResponse {
        val token = digits(32)
        tokens[token] = user.id
        return ok(JSONObject().put("user", userJson(user)).put("token", token), msg)
    }

    private fun inviteUrl(u: User) = if (u.email.isBlank()) "" else "https://api.example/?invite=${u.id}"

    private fun userApi(r: StubRequest, u: User): StubResponse? = when (r.path) {
        "/api/app/user/profile" -> ok(JSONObject().put("user", userJson(u)).put("shelf_update_cnt", shelfUpdates(u)).put("invite_url", inviteUrl(u)))
        "/api/app/user/theme" -> if (r.param("myui").startsWith("color-theme-")) { u.myui = r.param("myui"); ok(msg = "主题已保存") } else err("主题不存在")
        "/api/app/user/task" -> {
            val sign = s.getJSONObject("sign")
            val days = (6 downTo 0).map { today().minusDays(it.toLong()) }.mapIndexed { i, d ->
                JSONObject().put("date", d.toString()).put("day", i + 1).put("signed", d in u.signed).put("today", d == today())
            }
            ok(JSONObject().put("signed_today", today() in u.signed).put("wait", 0).put("lxqd", u.streak).put("score", u.score)
                .put("sign_score", sign.getInt("score")).put("sign_gift_7", sign.getInt("gift_7")).put("sign_gift_15", sign.getInt("gift_15"))
                .put("sign_gift_50", sign.getInt("gift_50")).put("invite_url", inviteUrl(u)).put("invited_cnt", u.invites.size)
                .put("earned", u.invites.sumOf { it.getInt("score") }).put("invite_score", s.getInt("invite_score")).put("invite_num", u.invites.size)
                .put("sign_days", JSONArray(days)))
        }
        "/api/app/user/sign" -> if (today() in u.signed) ok(JSONObject().put("already", true), "今日已签到") else {
            val sign = s.getJSONObject("sign")
            u.streak = if (u.lastSign == today().minusDays(1)) u.streak + 1 else 1
            u.lastSign = today()
            u.signed += today()
            val gold = sign.getInt("score") + mapOf(7 to "gift_7", 15 to "gift_15", 50 to "gift_50")[u.streak].let { if (it == null) 0 else sign.getInt(it) }
            u.score += gold
            ok(JSONObject().put("already", false).put("gold", gold).put("cont", u.streak), "签到成功")
        }
        "/api/app/user/invite_record" -> ok(JSONArray(u.invites.map { i ->
            val d = LocalDate.parse(i.getString("date"))
            JSONObject().put("invite_member_name", i.getString("name")).put("score", i.getInt("score")).put("date", d.toString())
                .put("week", d.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.CHINA))
        }))
        "/api/app/user/record" -> {
            val mine = consume.filter { it.getInt("user") == u.id }
            val from = (r.int("page").coerceAtLeast(1) - 1) * 10
            ok(JSONObject().put("list", JSONArray(mine.drop(from).take(10))).put("lastPage", from + 10 >= mine.size))
        }
        "/api/app/user/feedback" -> if (r.method == "GET") ok(JSONArray(feedback.filter { it.userId == u.id }.sortedByDescending { it.id }.map { f ->
            JSONObject().put("id", f.id).put("content", f.content).put("contact", f.contact).put("reply", f.reply).put("showtime", time(f.time)).put("image", f.image)
        })) else {
            val content = r.param("content").trim()
            val image = r.files["image"]
            when {
                content.isEmpty() -> err("请填写反馈内容")
                content.length > 180 -> err("反馈内容不能超过 180 字")
                image != null && image.second.size > 2 * 1024 * 1024 -> err("图片不能超过 2 MB")
                else -> {
                    val path = image?.let { "/upload/feedback-${nextId}.${it.first.substringAfterLast('.')}" }
                    if (path != null) uploads[path] = image.second
                    feedback += Feedback(nextId++, u.id, content, r.param("contact").trim(), path?.let { "https://cdn.example$it" }.orEmpty(), System.currentTimeMillis())
                    ok(msg = "反馈已提交，我们会尽快处理")
                }
            }
        }
        "/api/app/user/bind_email/send" -> {
            val email = r.param("email").trim()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) err("邮箱格式不正确")
            else digits(6).let { code -> codes["bind:${u.id}:${email.lowercase()}"] = code; mail.send(email, "绑定邮箱", "验证码 $code", code); ok(msg = "验证码已发送") }
        }
        "/api/app/user/bind_email/submit" -> {
            val email = r.param("email").trim()
            val key = "bind:${u.id}:${email.lowercase()}"
            if (codes[key] == null || codes[key] != r.param("code").trim()) err("验证码错误")
            else { codes.remove(key); u.email = email; ok(msg = "邮箱绑定成功") }
        }
        "/api/app/user/change_account" -> {
            val name = r.param("username").trim()
            when {
                !checkCaptcha(r) -> err("验证码错误")
                !checkPassword(u, r.param("password")) -> err("当前密码错误")
                name.length !in 3..20 -> err("用户名需为 3-20 个字符")
                users.any { it.username == name } -> err("用户名已存在")
                else -> { u.username = name; ok(msg = "账号已修改") }
            }
        }
        "/api/app/user/change_password" -> when {
            !checkCaptcha(r) -> err("验证码错误")
            !checkPassword(u, r.param("old_password")) -> err("当前密码错误")
            r.param("password").length < 6 -> err("新密码至少 6 位")
            r.param("password") != r.param("password2") -> err("两次输入的密码不一致")
            else -> { u.passwordHash = hash(r.param("password"), newSalt()); tokens.values.removeIf { it == u.id }; ok(msg = "密码已修改，请重新登录") }
        }
        "/api/app/lucky/info" -> luckyInfo(u)
        "/api/app/lucky/draw" -> draw(u, r.param("pool"))
        "/api/app/pay/packages" -> ok(JSONObject().put("packages", s.getJSONArray("packages")).put("user", userJson(u)))
        "/api/app/pay/create" -> {
            val pkg = s.getJSONArray("packages").objects().firstOrNull { it.getInt("id") == r.int("pro_id") }
            val retry = r.param("retry_order").takeIf { it.isNotEmpty() }
            when {
                pkg == null -> err("套餐不存在")
                r.int("paytype") !in 1..2 -> err("请选择支付方式")
                retry != null -> billing.orders[retry]?.takeIf { it.userId == u.id && !it.paid }
                    ?.let { ok(JSONObject().put("form_html", billing.form(it)).put("ordernums", it.number).put("supports_retry", true)) } ?: err("订单不存在或已支付")
                else -> billing.create(u.id, pkg, r.int("paytype"), today()).let {
                    ok(JSONObject().put("form_html", billing.form(it)).put("ordernums", it.number).put("supports_retry", true))
                }
            }
        }
        else -> null
    }

    private fun notices(r: StubRequest): StubResponse? {
        val all = s.getJSONArray("notices").objects().sortedByDescending { it.getInt("id") }
        fun json(n: JSONObject) = JSONObject().put("id", n.getInt("id")).put("title", n.getString("title"))
            .put("excerpt", n.getString("content").take(24)).put("plain_content", n.getString("content")).put("time_text", n.getString("time"))
        return when (r.path) {
            "/api/app/notice/list" -> {
                val from = (r.int("page").coerceAtLeast(1) - 1) * 10
                ok(JSONObject().put("list", JSONArray(all.drop(from).take(10).map(::json))).put("lastPage", from + 10 >= all.size))
            }
            "/api/app/notice/detail" -> all.firstOrNull { it.getInt("id") == r.int("id") }?.let { ok(json(it)) } ?: err("公告不存在", 404)
            else -> null
        }
    }

    /** Recharged today, in paid orders of the pool's kind (coins or VIP), at least the minimum. */
    private fun eligible(u: User, pool: String): Boolean = billing.orders.values
        .filter { it.userId == u.id && it.paid && it.day == today() && it.typeStatus == if (pool == "vip") 2 else 1 }
        .sumOf { it.price } >= s.getJSONObject("lucky").getInt("min_amount")

    private fun luckyInfo(u: User?): StubResponse {
        val lucky = s.getJSONObject("lucky")
        val state = JSONObject()
        for (pool in listOf("coin", "vip")) state.put(pool, JSONObject().put("eligible", u != null && eligible(u, pool)).put("drawn", u != null && Triple(u.id, pool, today()) in draws))
        return ok(JSONObject().put("is_open", true).put("min_amount", lucky.getInt("min_amount")).put("user_score", u?.score ?: 0)
            .put("pools", lucky.getJSONObject("pools")).put("state", state).put("my_prizes", JSONArray(u?.prizes.orEmpty())))
    }

    private fun draw(u: User, pool: String): StubResponse {
        val p = s.getJSONObject("lucky").getJSONObject("pools").optJSONObject(pool) ?: return err("奖池不存在")
        if (Triple(u.id, pool, today()) in draws) return err("今日已抽奖，明天再来")
        if (!eligible(u, pool)) return err("今日充值满 ${s.getJSONObject("lucky").getInt("min_amount")} 元后才能抽奖")
        draws += Triple(u.id, pool, today())
        val prizes = p.getJSONArray("prizes").objects()
        var roll = random.nextDouble() * (prizes.sumOf { it.getDouble("w") } + p.getDouble("miss"))
        val prize = prizes.firstOrNull { roll -= it.getDouble("w"); roll < 0 }
            ?: return ok(JSONObject().put("win", false).put("amount", 0).put("label", "谢谢参与"), "未中奖")
        val amount = prize.getInt("min") + random.nextInt(prize.getInt("max") - prize.getInt("min") + 1)
        if (pool == "vip") u.vipUntil = maxOf(u.vipUntil, System.currentTimeMillis()) + amount * 3_600_000L else u.score += amount
        u.prizes.add(0, JSONObject().put("prize", "$amount ${p.getString("unit")}").put("showtime", time(System.currentTimeMillis())))
        return ok(JSONObject().put("win", true).put("amount", amount).put("label", prize.getString("label")), "恭喜中奖")
    }
}

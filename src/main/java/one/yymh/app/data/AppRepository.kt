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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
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

    @Volatile
    private var imageCdn = ""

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
                prefs.setCachedApiOrigins(discoveredApis.toList())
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

}

/*
 * Counts app opens and reports them as stat pings on a background coroutine. onForeground decides
 * whether a new session began: either it is the first call, or at least 30 minutes have passed
 * since onBackground. For a new session it increments a persisted pending-open counter, then
 * starts one upload job if none is running. That job first sends a one-time install ping, then
 * posts one "open" per pending count and decrements after each success. The upload reference and
 * the counter change only under lock.
 */
package one.yymh.app.data

import android.content.Context
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

object AppStatsReporter {
    private const val PENDING_OPENS = "pending_opens"
    private const val INSTALL_REPORTED = "install_reported"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val SESSION_GAP_MS = 30L * 60L * 1000L
    private const val ENDPOINT = "https://stats.example/api/stat"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    /**
     * Non-null while an upload coroutine runs, which keeps a second one from launching.
     */
    private var upload: Job? = null
    private var started = false
    private var backgroundedAt: Long? = null
    private val client = OkHttpClient.Builder()
        .dns(AppDns)
        .callTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun onForeground(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // Example: backgrounded at 1,000,000 ms and foregrounded at 2,900,000 ms gives a 1,900,000
        // ms gap, so this is a new session; a null backgroundedAt never starts one after the first
        // call.
        val newSession = !started || backgroundedAt?.let { now - it >= SESSION_GAP_MS } == true
        started = true
        backgroundedAt = null
        val preferences = context.applicationContext.getSharedPreferences("app_stats", Context.MODE_PRIVATE)
        synchronized(lock) {
            if (newSession) {
                preferences.edit().putInt(PENDING_OPENS, preferences.getInt(PENDING_OPENS, 0) + 1).apply()
            }
            // A foreground during a running upload only bumps the counter, and the running loop
            // picks it up on its next check.
            if (upload == null) {
                upload = scope.launch {
                    try {
                        if (!preferences.getBoolean(INSTALL_REPORTED, false)) {
                            val reported = post("install")
                            if (!reported) {
                                // Install not confirmed: opens stay pending, and the finally block
                                // clears upload so the next foreground retries.
                                return@launch
                            }
                            preferences.edit().putBoolean(INSTALL_REPORTED, true).apply()
                        }
                        while (true) {
                            synchronized(lock) {
                                if (preferences.getInt(PENDING_OPENS, 0) == 0) {
                                    // Cleared under the same lock as the counter so the next foreground relaunches.
                                    upload = null
                                    return@launch
                                }
                            }
                            // Posted outside the lock so network waits don't block onForeground.
                            val reported = post("open")
                            if (!reported) {
                                // Stops on the first failure and keeps the remaining count for a
                                // later foreground.
                                break
                            }
                            synchronized(lock) {
                                preferences.edit()
                                    .putInt(PENDING_OPENS, preferences.getInt(PENDING_OPENS, 0) - 1)
                                    .apply()
                            }
                        }
                    } finally {
                        synchronized(lock) {
                            // The identity check lets a job clear only its own reference, never
                            // one launched after it.
                            if (upload === coroutineContext[Job]) {
                                upload = null
                            }
                        }
                    }
                }
            }
        }
    }

    fun onBackground() {
        backgroundedAt = SystemClock.elapsedRealtime()
    }

    private fun post(type: String): Boolean {
        val request = Request.Builder()
            .url("$ENDPOINT?type=$type")
            .post(ByteArray(0).toRequestBody())
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                response.isSuccessful && JSONObject(response.body?.string().orEmpty()).optInt("code") == 200
            }
        } catch (e: IOException) {
            // Network errors and malformed JSON both count as a failed post.
            false
        } catch (e: JSONException) {
            false
        }
    }
}

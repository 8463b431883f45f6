/*
 * Holds update metadata: version, download URL, SHA-256 checksum and release notes.
 */
package one.yymh.app.data

import okhttp3.HttpUrl

data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: HttpUrl,
    val sha256: String,
    val notes: String,
)

/*
 * Reads an image the user picked from a content URI and either stores it as the selected feedback
 * attachment or shows an error message. The type check and byte read run on the IO dispatcher.
 * Only JPEG, PNG or WebP data between 1 byte and 2 MB is accepted. The busy flag is cleared after
 * either outcome.
 */
package one.yymh.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import one.yymh.app.data.FeedbackAttachment

internal suspend fun pickFeedbackAttachment(
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
    selectedAttachment: MutableState<FeedbackAttachment?>,
    busy: MutableState<Boolean>
) {
    val attachment = withContext(Dispatchers.IO) {
        runCatching {
            val mimeType = context.contentResolver.getType(uri).orEmpty()
            // A null or unlisted MIME type returns null from the IO block at once, so the stream
            // is never opened.
            val extension = when (mimeType) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> return@withContext null
            }
            context.contentResolver.openInputStream(uri)?.use { input ->
                // Read one byte past the 2 MB limit so oversized images can be detected.
                val maxBytes = 2097153
                val bytes = ByteArray(maxBytes)
                var size = 0
                while (size < maxBytes) {
                    // A single read may return fewer bytes than asked for, so the loop keeps
                    // filling until the buffer is full or the stream ends.
                    val count = input.read(bytes, size, maxBytes - size)
                    if (count <= 0) break
                    size += count
                }
                // A full 2,097,153-byte buffer means the image is too large, and an empty stream
                // gives 0. Both are rejected; otherwise the buffer is trimmed to size.
                if (size in 1..2097152) {
                    FeedbackAttachment(bytes.copyOf(size), mimeType, extension)
                } else {
                    null
                }
            }
        }.getOrNull()
    }
    // Null here covers an unsupported type, a missing stream, a bad size or any exception
    // swallowed by runCatching.
    if (attachment == null) {
        message.value = "请选择不超过 2 MB 的 JPG、PNG 或 WebP 图片"
    } else {
        selectedAttachment.value = attachment
    }
    busy.value = false
}

/*
 * Shows an update dialog after a background check finds a newer release, then downloads the
 * package and hands it to the system installer. A launched effect runs the check once when this
 * enters composition, and its result alone decides whether the dialog appears. The confirm button
 * reuses an earlier download when the file still exists, otherwise downloads first, then requests
 * installation. The downloading flag locks both buttons and dismissal until that coroutine ends.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import one.yymh.app.data.AppUpdate
import one.yymh.app.data.AppUpdates

@Composable
fun AppUpdatePrompt() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null value keeps the dialog visible; dismissing sets it back to null.
    var update by remember { mutableStateOf<AppUpdate?>(null) }
    var apk by remember { mutableStateOf<File?>(null) }
    var downloading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // Wait two frames so the first screen draws before the update check runs.
        withFrameNanos {}
        withFrameNanos {}
        update = try {
            AppUpdates.check(context.applicationContext)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Update checks are best-effort.
            null
        }
    }

    // Nothing is drawn until the check yields an update.
    val available = update ?: return
    AlertDialog(
        onDismissRequest = { if (!downloading) update = null },
        title = { Text("发现新版本 ${available.versionName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (available.notes.isNotBlank()) Text(available.notes)
                if (downloading) {
                    Text("正在下载更新…")
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (apk != null) Text("下载已完成，请按系统提示确认安装。")
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    downloading = true
                    error = null
                    scope.launch {
                        try {
                            // A file from an earlier attempt is reused only while it is still a
                            // regular file, so retrying after a declined install skips a second
                            // download.
                            val file = apk?.takeIf(File::isFile) ?: AppUpdates.download(
                                context.applicationContext, available
                            )
                            // Stored before the install request, so a failed request still keeps
                            // the file for the next tap.
                            apk = file
                            AppUpdates.requestInstall(context, file)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (e: Exception) {
                            // Only I/O failures show their own message; any other error, or an I/O
                            // error with no message, shows the generic retry text.
                            error = e.message?.takeIf { e is IOException }
                                ?: "暂时无法安装更新，请重试"
                        } finally {
                            // Runs on success, failure and cancellation alike, so the buttons
                            // always become enabled again.
                            downloading = false
                        }
                    }
                }
            ) { Text(if (apk != null) "安装更新" else "立即更新") }
        },
        dismissButton = { TextButton(enabled = !downloading, onClick = { update = null }) { Text("稍后再说") } }
    )
}

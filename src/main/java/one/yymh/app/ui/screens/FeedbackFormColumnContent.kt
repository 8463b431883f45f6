/*
 * Builds the feedback form inside a caller's Column: a contact field, a problem-description field
 * with a remaining-character counter, a screenshot picker row, an optional status message and a
 * submit button. All form state lives in MutableState holders passed in by the caller, so every
 * edit here recomposes the caller, and sendFeedback later reads the same holders. The busy flag
 * locks every input at once. Submitting sets busy first and then launches sendFeedback in the
 * caller's scope, passing it the body, contact, attachment, message, request and busy holders.
 */
package one.yymh.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.yymh.app.data.AppRepository
import one.yymh.app.data.FeedbackAttachment
import one.yymh.app.theme.YymhPalette

/**
 * Declared as a ColumnScope extension operator so the caller can invoke it inside a Column, which
 * is what lets Modifier.align and Modifier.weight resolve below. The class keeps no state of its
 * own; every field is a shared holder or a service from the caller.
 */
internal class FeedbackFormColumnContent(
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val contact: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val palette: YymhPalette,
    private val body: MutableState<String>,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val attachment: MutableState<FeedbackAttachment?>,
    private val message: MutableState<String?>,
    private val request: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val contactValue = contact.value
        // The setter truncates rather than rejects, so a 120-character paste is stored as its
        // first 100 characters.
        val setContactValue: (String) -> Unit = { contact.value = it.take(100) }
        // This is read during composition, so the field locks while a send is in progress and
        // unlocks when busy turns false again.
        val contactEnabled = !busy.value
        Text("您的 QQ 或邮箱", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = contactValue,
            onValueChange = setContactValue,
            modifier = Modifier.fillMaxWidth(),
            enabled = contactEnabled,
            placeholder = {
                feedbackContactPlaceholder()
            },
            leadingIcon = {
                feedbackLeadingIcon(palette)
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = accountFormFieldColors(),
        )
        Text("遇到了什么问题？", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        val bodyValue = body.value
        // The 180 cap here and the 180 in the counter below must match, or the counter stops
        // agreeing with what is stored.
        val setBodyValue: (String) -> Unit = { body.value = it.take(180) }
        val isEnabled = !busy.value
        // With 175 characters entered, this gives 5. It cannot go below zero while the body
        // changes only through the truncating setter above.
        val remainingChars = 180 - body.value.length
        OutlinedTextField(
            value = bodyValue,
            onValueChange = setBodyValue,
            modifier = Modifier.fillMaxWidth(),
            enabled = isEnabled,
            placeholder = {
                feedbackContentPlaceholder()
            },
            maxLines = 7,
            minLines = 4,
            shape = RoundedCornerShape(12.dp),
            colors = accountFormFieldColors(),
        )
        Text(
            text = "还可输入 $remainingChars 字",
            modifier = Modifier.align(Alignment.End),
            color = Color(0xFF696975),
            fontSize = 11.sp,
        )
        Text("相关截图（选填）", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        val selectedAttachment = attachment.value
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val pickAttachment = { picker.launch("image/*") }
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.tagBg)
                    .border(1.dp, palette.tagBorder, RoundedCornerShape(12.dp))
                    .clickable(
                        enabled = !busy.value,
                        onClickLabel = if (selectedAttachment == null) "添加截图" else "更换截图",
                        onClick = pickAttachment,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The attachment's raw bytes are given to AsyncImage as its model. Crop fills the
                // whole 64dp square without letterboxing.
                if (selectedAttachment != null) {
                    AsyncImage(
                        model = selectedAttachment.bytes,
                        contentDescription = "已选截图",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.AddPhotoAlternate,
                        contentDescription = null,
                        modifier = Modifier.size(23.dp),
                        tint = palette.tagText,
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f),
            ) {
                val attachmentActionText = if (selectedAttachment == null) "添加截图" else "点击预览图可更换"
                Text(attachmentActionText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text("JPG、PNG、WebP，单张不超过 2 MB", color = Color(0xFF696975), fontSize = 11.sp)
            }
            if (selectedAttachment != null) {
                val removeEnabled = !busy.value
                // Clearing the attachment brings back the add icon and hides this button on the
                // next recomposition.
                val removeAttachment = { attachment.value = null }
                TextButton(
                    onClick = removeAttachment,
                    enabled = removeEnabled,
                ) { removeAttachmentContent() }
            }
        }
        // Nothing in this class writes message. It is only displayed here when it is non-null.
        val feedbackMessage = message.value
        if (feedbackMessage != null) {
            Text(feedbackMessage, color = palette.tagText, fontSize = 13.sp)
        }
        // The length check uses trimmed text, so "  abc defghi  " counts as 10 and enables the
        // button, while padding with spaces never does. The busy check also blocks a second send.
        val isSubmitEnabled = !busy.value && body.value.trim().length >= 10
        // Marks the form busy, then sends the feedback in the background.
        val submitFeedback: () -> Unit = {
            busy.value = true
            scope.launch {
                // Nothing in this class sets busy back to false. Inputs stay locked until
                // sendFeedback or other code writes it.
                sendFeedback(repo, body, contact, attachment, message, request, busy)
            }
        }
        Button(
            onClick = submitFeedback,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp),
            enabled = isSubmitEnabled,
        ) {
            // The busy holder itself is passed in, not its current value.
            feedbackSendContent(busy)
        }
    }
}

/*
 * Turns the task center list into one LazyListScope content block: the constructor captures the
 * data, profile, repository, scope, callbacks and state holders, and invoke hands them all to
 * taskCenterListContent.
 */
package one.yymh.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository
import one.yymh.app.data.TaskCenterData
import one.yymh.app.data.UserProfile
import one.yymh.app.theme.YymhPalette

// 保存任务中心列表所需的状态，列表内容交给 taskCenterListContent 构建
class TaskCenterListContent(
    private val data: TaskCenterData,
    private val profile: UserProfile,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val onSigned: () -> Unit,
    private val palette: YymhPalette,
    private val signMessage: MutableState<String?>,
    private val signedDate: MutableState<String>,
    private val signing: MutableState<Boolean>,
    private val taskRequest: MutableIntState,
    private val clipboard: ClipboardManager,
    private val onBindEmail: () -> Unit,
    private val copyMessage: MutableState<String?>,
    private val invitePage: MutableIntState,
    private val inviteError: MutableState<String?>,
    private val signError: MutableState<String?>,
    private val inviteRequest: MutableIntState,
) : Function1<LazyListScope, Unit> {
    /**
     * Implementing Function1<LazyListScope, Unit> lets an instance stand in for a LazyListScope.()
     * -> Unit content lambda.
     */
    override fun invoke(listScope: LazyListScope) {
        // The arguments are positional, so their order must match the callee's parameters. The
        // state holders are shared references, so writes made by the list reach the caller, while
        // every other field keeps the value given at construction.
        taskCenterListContent(
            data, profile, scope, repository, onSigned, palette, signMessage, signedDate, signing,
            taskRequest, clipboard, onBindEmail, copyMessage, invitePage, inviteError, signError,
            inviteRequest, listScope,
        )
    }
}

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
class AccountLazyListContent21(
    private val data: TaskCenterData,
    private val profile: UserProfile,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val action: () -> Unit,
    private val palette: YymhPalette,
    private val stateA: MutableState<String?>,
    private val stateB: MutableState<String>,
    private val stateC: MutableState<Boolean>,
    private val intStateA: MutableIntState,
    private val manager: ClipboardManager,
    private val copyAction: () -> Unit,
    private val stateD: MutableState<String?>,
    private val intStateB: MutableIntState,
    private val stateE: MutableState<String?>,
    private val stateF: MutableState<String?>,
    private val intStateC: MutableIntState,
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
            data, profile, scope, repository, action, palette, stateA, stateB, stateC, intStateA,
            manager, copyAction, stateD, intStateB, stateE, stateF, intStateC, listScope,
        )
    }
}

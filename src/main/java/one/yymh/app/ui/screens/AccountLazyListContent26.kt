/*
 * Wraps the device list as a LazyListScope content block. It holds the scope, the repository,
 * CameraX selector and ImageAnalysis states, a String-to-Boolean activity result launcher and
 * string states, and on each invoke it passes them to deviceListContent.
 */
package one.yymh.app.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import one.yymh.app.data.AppRepository
import one.yymh.app.theme.YymhPalette

// 保存设备列表所需的状态，列表内容交给 deviceListContent 构建
class AccountLazyListContent26(
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val stateA: MutableState<androidx.camera.core.CameraSelector>,
    private val stateB: MutableState<androidx.camera.core.ImageAnalysis>,
    private val palette: YymhPalette,
    private val stateC: MutableState<() -> Unit>,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val stateD: MutableState<String?>,
    private val stateE: MutableState<String?>,
    private val intStateA: MutableIntState,
    private val stateF: MutableState<String?>,
    private val stateG: MutableState<String?>,
    private val stateH: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    /**
     * As a Function1<LazyListScope, Unit>, an instance can be given directly where a lazy list
     * expects its content lambda.
     */
    override fun invoke(listScope: LazyListScope) {
        // stateC holds a function value, so the list can swap the stored callback. Reordering
        // fields here or parameters in the callee shifts what each one receives.
        deviceListContent(
            scope, repository, stateA, stateB, palette, stateC, launcher, stateD, stateE, intStateA,
            stateF, stateG, stateH, listScope,
        )
    }
}
